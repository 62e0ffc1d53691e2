/*
 * Runs a radio-station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, sending it start-service intents that carry a track index and player type
 * 3. The playlist is built straight from resource arrays, or loaded and expanded by the playlist
 * manager service, which hands results back through a static current playlist and local
 * broadcasts. Playback state returns through AudioServiceReceiver, which updates the play/pause
 * buttons, time label, title and list rows. Track info is fetched by background tasks behind a
 * progress dialog (id 3) and shown in a details dialog (id 2), with its fields kept in the
 * saved-instance bundle. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service-driven UI updates only run between those two calls.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity into the PlaylistAdapter constructor for all three
 * roles, so row taps and row context menus arrive in onTrackClick and onCreateTrackContextMenu.
 */
public class Radio77472 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper titleHelper = new AndromoActivity.ActivityHelper();
    
    // Player/service members
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
     * manager's broadcasts are currently being delivered to this screen.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private Playlist playlist;
    private boolean audioCacheBound;
    /**
     * Set only by cacheConnection once the cache service connects. While it is null, the download,
     * cancel and delete context actions fall back to start-service intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption and cleared in onStop, so no running task outlives the visible
     * screen and touches its recycler view.
     */
    private SyncCacheTask cacheTask;
    
    // Track Info dialog members, which maintain its state.
    View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog. onSaveInstanceState reads it from the live
     * scroll view, onCreate restores it, onPrepareDialog scrolls back to it, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. group 6 of the context menu sets it before showDialog(3),
     * onPrepareDialog(3) starts the fetch from it, and it is saved as a parcelable so a fetch in
     * progress restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption; showTrackInfo and the static clear helpers set it back to null once a result
     * is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewHtml; a live-stream item whose URL equals it is shown with empty info
     * instead of being fetched again. Saved under "LastBad7Html". Being volatile, a write on any
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    // UI Members
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that menu drops
     * it. startRefreshAnimation can only expand the action view while it is set.
     */
    private MenuItem refreshMenuItem; 
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshMenuItem is available. It is kept in the bundle so the spinner survives
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set in onCreate when the
     * playlist is expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog should show. Both the dialog's OK and cancel listeners clear
     * it, and onPrepareDialog(2) only fills the views when it is true.
     */
    boolean showingTrackInfo;
    private PendingLoader statusUpdater;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the station as unset; onCreate replaces it with StationNames.getDefaultIndex, and
     * share text falls back to that station's name.
     */
    int stationId = -1;
    /**
     * Together with pendingPermissionTrack it holds a ringtone action (type 1 to 3 and a track
     * index) across permission prompts; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    
    /**
     * Overwritten from PodcastPreferences in every onStart, so this initial value only lasts until
     * the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a quick run of mode changes replaces the text of one toast instead
	 * of queuing several.
	 */
	private Toast toast = null;
	/**
	 * Both colour fields are replaced by applyToolbarColors, which onCreate calls before any
	 * button is tinted.
	 */
	private int toolbarColor = -536870913;
	private int toolbarSwatchColor;
	private int toolbarTextColor = -536870913;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; onStop unbinds only when it
	 * is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and before the connection callback runs, so onStart
	 * does not issue a second bind while the first is still pending.
	 */
	private boolean serviceBindRequested = false;
    /**
     * These three flags start false, so onCreateTrackContextMenu adds no ringtone, notification or
     * alarm entries and groups 1 to 3 in onContextItemSelected do nothing. shareEnabled starts
     * true, so the share entry appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private String statusText; // save track title between stop/start/rotation
    private boolean labelBlinkOn = false;
    /**
     * Each run flips labelBlinkOn and shows or hides the time label to match, so successive runs
     * make it blink. A Paused state starts it; Preparing, Playing and Stopped stop it and force
     * the label visible again.
     */
    private BlinkController labelBlinker = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelBlinkOn? View.VISIBLE: View.INVISIBLE);
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });
    /**
     * Asks for track 0 to start once both the service and a playlist are ready. onCreate clears
     * it, and the connection and refreshPlaylistView reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info display in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 if none. It is used once,
     * by whichever of onServiceConnected or refreshPlaylistView first has both a service and a
     * playlist, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean activityPaused;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection for the player service. The binder is a ServiceBinder whose reference is read
     * with get(), so the later checks on audioService guard against that reference yielding null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override // Called when the connection with the service is established
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound must be true before updatePlaybackUi and playTrack run below, because
            // playTrack binds again when it sees the flag false.
            serviceBound = true;
            // Update UI in case the service is already playing.
            updatePlaybackUi();
            // The blinker is otherwise only started by a Paused state broadcast, so a service that
            // is already paused on this playlist when the screen binds would leave the label
            // steady without this check.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (labelBlinker != null) {
                        labelBlinker.start();
                    }
                }
            }
            
            // handle audio service playlist
            if (playlist != null && audioService != null) {
                // look for service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist with
                // autoplay off; a service holding a different, non-empty playlist is left playing
                // it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the service yet; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // see if it's the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Possibly updated, so make sure playlist is same object
                        playlist = servicePlaylist;
                        // The local field now points at the service's playlist object, so changes
                        // the service makes to the current index or player state appear in the
                        // list after the adapter is given that same object.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // refresh
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // make sure it's playing the right thing
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent wins over a pending autoplay of
                    // track 0; both markers are reset so the start happens only once per launch.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Reached only when no explicit track was requested but autoPlayPending is
                    // set; playback starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override // Called when the connection with the service disconnects unexpectedly
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once it connects it points the service at its data file
     * and preloads this station's cache file, and the non-null audioCacheService switches the
     * download menu actions from intents to direct calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // Called when the connection with the service is established
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            
            // setCurrentFile must come before preload so the preloaded entries belong to the file
            // that is now current.
            audioCacheService.setCurrentFile("audio_cache.dat");
            
            audioCacheService.preload("Radio77472_cache.dat");
        }

        @Override // Called when the connection with the service disconnects unexpectedly
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // On disconnect audioCacheBound goes false and statusUpdater is dropped;
            // audioCacheService itself keeps its last reference.
            statusUpdater = null;
        }
    };

    /**
     * Self-rescheduling timer that refreshes the time label, and the seek bar when one is held,
     * once a second. It re-posts only while the service reports playing, so a pause or stop ends
     * the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00",
                    // and the seek bar's setProgress(-1) is clamped by ProgressBar to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is posted on the seek bar itself, so it runs on the UI thread
                    // without needing handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // With no seek bar held, only the label is updated and the next run is posted
                    // on the label view.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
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
    
    // Public interface methods.

    @Override // OnClickListener
	public void onClick(View view) {
	    // Each button case sends an intent to the service class rather than calling the service
	    // directly, so the command goes through the service's own start handling.
	    if (view != null) {
    	    switch (view.getId()) {
    	    case R.id.play:
    	        // Play needs a bound service. It hands over this playlist, then starts at the
    	        // playlist's current index, or 0 when there is no playlist.
    	        if (audioService != null) {
    	            // set playlist
    	            audioService.setPlaylist(playlist);
    	            audioService.playerType = 3;
    
    	            // start playing
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is the fallback when playlist is null; a playlist with no current track
                    // passes whatever getCurrentIndex returns.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
    
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    
                    // analytics
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
    	        }
                break;
    	    case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
    	    case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
    	    case R.id.prev:
    	        // When the service is playing this playlist, prev is sent to the service;
    	        // otherwise only the local cursor moves and the list redraws, with no playback
    	        // started.
    	        if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
    	        } else if (playlist != null) {
    	            // Moving the cursor without a playing service only changes which row is
    	            // current; pressing play afterwards starts from the new index.
    	            playlist.previous();
    	            
    	            // refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    	        } else {
    	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	        }
                break;
    	    case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    // refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
    	    case R.id.indicator_shuffle:
                // The shuffle indicator toggles between the two modes. The toast confirms the new
                // state and the choice is written to the state preferences by setPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
    	    case R.id.indicator_repeat:
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example, two taps from OFF leave ALL_TRACKS with the "repeating all songs"
                // toast.
                Playlist.RepeatMode repeatMode = (Playlist.repeatModeOf(playlist));
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
	    }
	}

	@Override
	public void onTrackClick(int trackIndex) {
	    // Negative indices are ignored, so an adapter callback without a valid position starts
	    // nothing.
	    if (trackIndex >= 0) {
            playTrack(trackIndex);
                
            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
	    }
	}
    
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id encodes the action and its item id carries the track index;
        // onContextItemSelected decodes both, so the numbers here must match the cases there.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow; it is only offered when the row has an item
                // to describe.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony, which setRingtoneOrSound checks again
            // before acting.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE,R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, Menu.NONE,R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, Menu.NONE,R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE,R.string.audio_context_menu_share);
            }
        }
    }

    // AndromoActivity overrides
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio77472_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent screens are listed in a string array resource, and the base class uses that
        // list for navigation.
        String[] parents = res.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether up-navigation is offered depends on the shared helper's answer for this
        // activity.
        return (titleHelper.isReachable(this, "material"));
    }    

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen, so on return the grant is checked again rather than trusting
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Initiate the original action
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // Resuming the pending action may still lead to the storage-permission prompt
                    // inside setRingtoneWithPermission.
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Refusal drops the pending action, so a later grant from elsewhere does not set a
                // ringtone unexpectedly.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the item did not come from a track menu built by
        // onCreateTrackContextMenu, so it is passed to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; the fetch itself starts
        // in onPrepareDialog(3). It returns true even when there is no playlist.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    // showDialog(3) leads to onCreateDialog and then onPrepareDialog, which reads
                    // pendingTrackInfoItem, so the field must be set first.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Groups 1 to 3 each need the write-settings grant first; without it the action is stored
        // and the user is sent to the system screen, and the storage permission is checked next.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                // Share works on the chosen row rather than on the service's current track. An
                // empty built text falls back to the station name, and a missing playlist or item
                // shows an error toast instead.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        String listeningTo = buildNowPlayingText(trackItem);
                        // For example, a station name "Retro FM" with an empty listeningTo shares
                        // the listening_to string filled with "Retro FM".
                        String shareText = (listeningTo.length() == 0? getString(R.string.listening_to,
                                StationNames.getName(this, stationId)): listeningTo);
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
        case 11:
            // Download the track and start playing it when ready
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // PendingIntent identity ignores extras, so each one gets a fresh request code
                    // from IdGenerator.nextId(). With equal codes and equal actions, a second
                    // download would reuse the first one's play intent and its track index.
                    int requestCode = IdGenerator.nextId();
                    // The title extra is only added when non-empty, so the receiving service sees
                    // either a real title or no extra at all.
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77472_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                    }
                    // This load intent, wrapped in its own PendingIntent, lets the play intent ask
                    // the playlist manager to reload this station's saved playlist file.
                    Intent loadIntent = Radio77472_PlaylistManager.createLoadIntent(this, "Radio77472_playlist.json");
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    // Flags 0 create or reuse a PendingIntent keyed by request code and intent
                    // identity; the fresh request code keeps each download's autoplay target
                    // separate.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service takes the download directly; otherwise an intent
                        // starts the cache service with the URI, the autoplay flag and the
                        // PendingIntent to fire when the file is ready.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        
                        // Analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download the track without playing it
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Download without play uses the same two routes as group 11, minus the
                    // autoplay intent; live streams and non-downloadable items are skipped.
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(trackItem.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling a download needs a bound cache service; without one the action does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Groups 14 and 15 both play the chosen track through playTrack, which binds the
            // service if needed.
            playTrack(itemId);
            
            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop only act when this row is the service's current track on this same
            // playlist, so pausing a row that is not playing does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            // For the current track, playback stops and the cached size is zeroed; for any other
            // track only the size is zeroed, which needs a bound cache service. The list redraws
            // only when something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Playback is stopped before the cache size is reset, so the player is no
                    // longer reading an entry whose size goes to 0.
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    // Without a bound cache service nothing is reset for a non-current track, and
                    // changed stays false.
                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    changed = true;
                }
                // The redraw lets row indicators reflect the new cache state.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Delete the cached file
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    // Deletion follows the same pattern as downloads: a direct call when the cache
                    // service is bound, a DELETE intent otherwise.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
            }
            break;
        default:
            // Unknown group ids go to the base class, which decides whether the item was handled.
            return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when a precondition such as a
        // missing playlist stopped its action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for registering and unregistering the three receivers; local broadcasts only reach
        // receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77472_activity_title);

        // find controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout; when present, the controls layout is inflated
        // into its place before the button lookups below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with its own id from radio_controls instead of
            // one imposed by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily in several places, so each lookup is skipped when the field
        // is already set.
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

        // Get list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so adapter updates skip a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks stationId as unset; the value is used to look up the station name for share
        // text.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        
        // Restore retained state
        boolean restoringTrackInfo;
        // State is only restored after a configuration change or process restore; a fresh launch
        // leaves the defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo becomes true if the details dialog was showing or a fetch was
            // still pending; it later picks the cache age used for loading.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A non-null parcelable means a fetch was in progress, which onPrepareDialog(3)
            // restarts when the restored dialog is shown again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing, so the dialog opens at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back into the title view at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // These three flags must survive rotation so the refresh spinner and menu item look
            // the same after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so rotating the screen does not start the
        // auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; nothing in this method sets it, so track 0 is only
        // auto-played if something else sets the flag later.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is made here.
        if (!Radio77472_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio77472_track_types, R.array.Radio77472_track_files);
	        if (playlistExpandable) {
	            needRefreshAction = true;
	            // 86,400,000 ms is 24 hours; while track info is showing or being restored the
	            // load asks for a max age of 0 instead.
	            long cacheMillis = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
	            loadPlaylist(cacheMillis);
	        } else {
	            // Create playlist
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            // Path, source, modes and owner must match the expander built in
	            // expandPlaylist, so both paths describe the same playlist.
	            expander.path = "Radio77472/radio_playlist_406541_432666_77472";
	            // addTracks returns the expander to use next; its result replaces the local
	            // variable before the other fields are set.
	            expander = expander.addTracks(this, R.array.Radio77472_track_files, R.array.Radio77472_track_titles, 
                    R.array.Radio77472_track_descriptions, R.array.Radio77472_track_types);
	            expander.source = Playlist.PlaylistSource.AUTOMATIC;
	            expander.shuffleMode = getPlaylistMode();
	            expander.repeatMode = Playlist.RepeatMode.OFF;
	            // The owner name is the activity's class name, the same value expandPlaylist uses,
	            // so isSameAs comparisons between the two builds can agree.
	            String playlistId = getClass().getName();
	            expander.ownerClassName = playlistId;
	            // The built playlist is shown at once; no manager round-trip happens for a
	            // non-expandable playlist.
	            playlist = expander.build();
	            
	            refreshPlaylistView();
	        }
	    } else {
	        // On a fresh launch the expandable flag and refresh item are set here; after
	        // recreation the bundle already supplied them.
	        if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77472_track_types, R.array.Radio77472_track_files);
                needRefreshAction = playlistExpandable;
	        }
	        // The playlist manager will broadcast when it is done, so the view can be refreshed then.
            if (Radio77472_PlaylistManager.isExpanding(this)) {
                // Only expansion gets the spinner; a plain load in progress does not start it.
                startRefreshAnimation();
            }
	    }
        
        // Hardware volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ad Manager
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the value of Context.WINDOW_SERVICE; the display rotation is recorded once
        // at creation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Apply main colors to Toolbar buttons.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details and dialog 3 is the "getting track info" spinner; any other
        // id goes to the base class.
        Dialog dialog;
        switch (id) {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
            }
            break;
        case 3:
            {
                // The progress dialog is indeterminate because the fetch reports no progress
                // amount.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; it interrupts the task,
                        // forgets the pending item so it is not saved and refetched, and removes
                        // the dialog so a later showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);  // interrupt it
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // runs onCreateDialog and onPrepareDialog again.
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
        return (dialog);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced onto the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, because
        // startRefreshAnimation expands it as the progress indicator.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Completes a refresh animation that was requested before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        boolean result = super.onCreateOptionsMenu(mi, menu, false);
        return result;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a fetch whose callback would otherwise act on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);  // interrupt now
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
        // Only the local reference is dropped; unbinding already happened in onStop.
        audioService = null;
        
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Items that set result to false also let the base class handle them, because of the || in
	    // the return.
	    boolean result = true;
	    switch (item.getItemId()) {
	    case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
 	        break;
	    case R.id.shuffle_mode_off:
	        // Menu items change shuffle mode without a toast, since toastText is null.
	        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        result = false;
	        break;
	    case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
	        break;
	    case R.id.repeat_mode_off:
	        // Repeat items only apply with a playlist; otherwise result is false and the base
	        // class gets the item.
	        if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
	        } else {
	            result = false;
	        }
	        break;
	    case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
	    case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
	    case R.id.share:
	        {
    	        // Share title text and URL of stream.
    	        String listeningTo = "";
    	        if (audioService != null && audioService.isActive()) {
        	        String title = audioService.getNowPlayingText();
        	        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
        	        }
        	        AudioItem currentItem = audioService.getCurrentItem();
        	        // The URI is appended even when no title was found, giving a share text of
        	        // just the stream address.
        	        if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
        	        }
    	        } else if (playlist != null && playlist.getCurrentIndex() != -1){
    	            // Without an active service, the playlist's current track is described by
    	            // buildNowPlayingText.
    	            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
    	        }
     	        
    	        // An empty text falls back to listening_to with the station name found from
    	        // stationId.
    	        String shareText = (listeningTo.length() == 0? getString(R.string.listening_to, 
    	                StationNames.getName(this, stationId)): listeningTo);
    	        Intent intent = new Intent(Intent.ACTION_SEND);
    	        intent.setType("text/plain");
    	        intent.putExtra(Intent.EXTRA_TEXT, shareText);
    	        startActivity(intent);
	        }
	        break; 
	    case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
	        break;
	    case R.id.refresh:
	        // The scroll position is saved before expanding so the list can return to it when the
	        // expanded playlist is shown.
	        savePlaylistState();
	        expandPlaylist();
            
            // Analytics
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
	        break;
	    default:
	        result = false;
	        break;
	    }
	    
	    // When result is true the base class is not consulted, thanks to short-circuit evaluation.
	    return result || super.onOptionsItemSelected(item);
	}

	@Override
    public void onPause() {
        super.onPause();

        // Scroll index, player state and current track are written on every pause, so
        // restoreScrollPosition has a recent index the next time the list is shown.
        savePlaylistState();
        
        activityPaused = false;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
	    // Only dialog 2 is filled from the track info fields; dialog 3 instead starts a fetch,
	    // further down.
	    if (id == 2) {
	        // Views are filled only while showingTrackInfo is true, so a dialog prepared after
	        // being closed keeps its old contents.
	        if (showingTrackInfo && trackInfoView != null) {
        	    TextView textView;
        	    View heading;
        	    
        	    textView = ((TextView)trackInfoView.findViewById(R.id.title_text));
        	    if (textView != null) {
        	        // Always set title
        	        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        	            // The title section is never hidden; an empty title shows the
        	            // track_has_no_title string instead.
        	            textView.setText(trackInfoTitle);
        	        } else {
        	            textView.setText(getString(R.string.track_has_no_title));
        	        }
        	    }
        	    
        	    heading = trackInfoView.findViewById(R.id.artist_heading);
        	    View line = trackInfoView.findViewById(R.id.artist_line);
        	    textView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
        	    // Artist, album, year, stream info and description each follow one pattern: a
        	    // non-empty value shows the heading, divider and text, an empty or null value
        	    // hides all three.
        	    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        	        if (heading != null) {
        	            heading.setVisibility(View.VISIBLE);
        	        }
        	        if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
        	        if (textView != null) {
        	            textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
        	        }
        	    } else {
        	        if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
    	            if (line != null) {
                        line.setVisibility(View.GONE);
                    }
        	        if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
        	    }
        	    
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                // Album uses the same show-or-hide rule as the artist section.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
        	    heading = trackInfoView.findViewById(R.id.description_heading);
        	    line = trackInfoView.findViewById(R.id.description_line);
        	    textView = ((TextView)trackInfoView.findViewById(R.id.description_text));
        	    // The description is the only section that restores scroll, since it is the one
        	    // most likely to overflow.
        	    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        	        if (heading != null) {
        	            heading.setVisibility(View.VISIBLE);
        	        }
        	        if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
        	        if (textView != null) {
        	            textView.setText(trackInfoDescription);
        	            textView.setVisibility(View.VISIBLE);

        	            // Restore the saved scroll position
        	            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        	            // The scroll is posted so it runs after the dialog has laid out its
        	            // content; scrolling earlier would be clamped against a zero height.
        	            if (scrollView != null) {
        	                scrollView.post(new Runnable() {
        	                        @Override
    	                            public void run() {
    	                                scrollView.scrollTo(0, trackInfoScrollY);
    	                            }});
        	            }
        	            // This early return skips nothing, because the description is the last
        	            // section.
        	            return;
        	        }
        	    } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
        	    }
	        }
	        
	    } else if (id == 3) {
	        // Starts the fetch for pendingTrackInfoItem while the progress dialog is on screen.
	        // Every successful path ends by removing this dialog.
	        final AudioItem item = pendingTrackInfoItem;
            // No pending item means the dialog was shown without a track; the else branch below
            // then posts the fallback runnable.
            if (item != null) {
                // Live streams are fetched by StreamInfoTask2 from the stream URL; other items are
                // read as assets or fetched by URL with StreamInfoTask.
                if (item.type.isLiveStream()) {
                    // Streaming media (shoutcast)
                    
                    // Skip loading if we've already been here.
                    if (hasNewHtml(item.uri)) {
                        // The item is stored back because the fetch is asynchronous; if the
                        // activity is recreated first, onSaveInstanceState still has something to
                        // save.
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77472$15(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A stream whose URL equals lastBadHtml is not fetched again; the details
                    // dialog opens with empty info.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Recorded again because the earlier reference was copied into a final local for
                // the callbacks.
                pendingTrackInfoItem = item;
                // Asset files are read locally; everything else is fetched by URL.
                if (item.isAsset()) {
                    MetadataLoader task = new MetadataLoader(new Radio77472$16(this, item));
                    trackInfoTask = task;
    
                    try {
                        String url = item.uri;
                        // The asset path prefixes the playlist folder when there is one; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3", while an
                        // empty or null folder opens "a.mp3".
                        String folder = (playlist != null ? playlist.folder : null);
                        String fileSpec;
                        if (folder == null || "".equals(folder)) {
                            fileSpec = url;
                        } else {
                            fileSpec = folder + "/" + url;
                        }
                        // openFd throws IOException for a missing asset, and for assets stored
                        // compressed in the package.
                        AssetFileDescriptor afd = this.getAssets().openFd(fileSpec);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        // fail
                        trackInfoTask = null;
                        // After a failure the task and pending item are cleared so a restored
                        // instance does not retry, and the failure callback is posted to the
                        // handler.
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77472$17(this, item));
                        }
                    }
                    return;
                }
                // Non-asset, non-stream items are read by URL with the same callback type as the
                // asset path.
                StreamInfoTask task = new StreamInfoTask(new Radio77472$16(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // The posted runnable runs later on the main thread rather than inside
            // onPrepareDialog.
            if (handler != null) {
                handler.post(new Radio77472$18(this));
            }
	    }
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed to
        // requestPermissions, so each maps to its RingtoneManager type here.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            } 
            break;
        }
        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        }
        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            } 
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending action is cleared after any result, including a denied or unrelated request,
        // so a later grant cannot replay an old choice.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a resource-built playlist never
        // changes.
        if (playlistExpandable) {
            // Refresh ads
            AdManager.refresh();
            
            // The saved status picks the refresh: EXPANDED re-expands from resources, SAVED
            // reloads the saved file with the 24-hour age used in onCreate, and any other status
            // does nothing.
            PlaylistStatus status = Radio77472_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh playlist from saved list.
                long cacheMillis = 86400000L;
                // 86,400,000 ms is 24 hours, the same max age onCreate uses when no track info is
                // showing.
                loadPlaylist(cacheMillis);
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
    public Object onRetainCustomNonConfigurationInstance () {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Only a pending item is saved; onCreate reads null when the key is missing.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so it reflects where
        // the user actually scrolled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        
        // Restored in onCreate and pushed straight into the title view.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the music player service.
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService so a second onStart during the pending bind does
            // not bind twice.
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel in the bind intent.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register AudioServiceReceiver for broadcast.
        if (audioServiceReceiver == null) {
            // The receiver listens for state, now-playing text, position, track change and error
            // broadcasts; its handler ignores them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneReceiver for broadcast.
        if (setRingtoneReceiver == null) {
            // Ringtone results come back as RINGTONE_SET or ERROR broadcasts from
            // SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistReceiver for broadcast.
        if (playlistManagerReceiver == null) {
            // The five manager actions are the ones PlaylistManagerReceiver distinguishes;
            // PLAYLIST_SAVED is received but has no branch of its own.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Update all our UI controls with dynamic data.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Radio77472_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The task works against this activity's fields, so it is stopped while the screen is
        // hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the music player service, but keep it running.
        if (serviceBound) {
	        // Unbinding leaves a service started by startService running, so playback continues in
	        // the background; both flags reset so the next onStart binds again.
	        unbindService(playerConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
        }

        // Unregister receiver(s)
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, which is the condition onStart tests
            // before registering it again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release UI controls
        trackTitleView = null;
        // Clearing trackTitleView forces a fresh lookup and lets updatePlaybackUi refill the title
        // from the service on the next start.
        seekBar = null;

        // Reset and stop animation for refresh action.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the controls keep their background but the text colour is
        // still applied.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        
        // Apply text color to play buttons & textviews.
        applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	// Private members

    private void applyToolbarColors(int textColor) {
        // -1 asks for the toolbar theme's text colour; any other value is used as the colour
        // directly.
        if (textColor == -1) {
            // Use the default toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
    	        Context themeResId = ThemeUtils.getThemedContext(this, toolbarTheme);
    	        toolbarColor = ThemeUtils.getTextColor(themeResId);
            }
        } else {
            toolbarColor = textColor;
        }
        // toolbarTextColor starts equal to toolbarColor and is then replaced by the theme's
        // accent, with toolbarColor as the fallback.
        toolbarTextColor = toolbarColor;
	    
        // A theme resource id of 0 means the attribute is not set, and the theme-based lookups are
        // skipped.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
	        Context themeResId = ThemeUtils.getThemedContext(this, toolbarTheme);
	        toolbarTextColor = ThemeUtils.getAccentColor(themeResId, toolbarColor);
        }
	    
        ImageView imageView;
        
        // Play, pause and stop are tinted with SRC_IN so only the icon shape takes the colour; the
        // track title and time labels get the same colour as text.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private boolean hasNewHtml(String url) {
        // A null URL counts as not new, so a live stream without a URL skips the fetch.
        boolean isNew = (url != null && !url.equals(lastBadHtml));
        return (isNew);
    }
    
    private void loadPlaylist(long cacheMillis) {
        // The manager service loads this station's JSON playlist file and answers with a LOADED or
        // NOT_LOADED broadcast.
        Intent playlistIntent = new Intent("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.action.LOAD", null, this, Radio77472_PlaylistManager.class);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77472_playlist.json");
        // The max age in milliseconds lets the manager decide whether the saved file is recent
        // enough to use.
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(playlistIntent);
    }

    /**
     * Fills in the track info fields from the loaded info and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing both right away means a save during the posted delay no longer records a fetch
        // in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            // The UI work is posted so it runs on the main thread, where handler was created, even
            // when a task's callback arrives elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "getting track info" dialog
                    removeDialog(3);

                    String shoutcastText;
                    // TrackInfo2.empty() is compared by reference, so it must return one shared
                    // instance for this check to pick the no-info branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title adds two line breaks; for item "Station" and song "Track A"
                        // the title becomes "Station", a blank line, then "Track A".
                        trackInfoTitle = (info.getSongTitle().length() > 0? item.title + lineSeparator + lineSeparator + info.getSongTitle(): item.title);
                    
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastText =
                          getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + lineSeparator + 
                          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + 
                          getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + 
                          getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + 
                          getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    
                    // Artist, album and year are blank for this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
    
                    // A new track's details open at the top; showDialog(2) then runs
                    // onPrepareDialog with showingTrackInfo already true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers give other classes of the package access to this instance's track-info
     * state; they take the activity as an argument instead of holding an inner-class reference.
     */
    static void showLiveTrackInfo(Radio77472 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Clearing the task reference stops the progress dialog's cancel listener from cancelling a
     * finished task.
     */
    static void clearTrackInfoTask(Radio77472 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77472 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77472 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The pending type and track are stored first so the permission callbacks, which get no
     * arguments of their own, can finish the action.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Store permission type and track index for when the permission is granted.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Check if we have WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After an earlier refusal a confirm dialog explains the request; OK asks again
                // with the ringtone type as request code, and cancel or dismissal drops the
                // pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(Radio77472.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // Just forget about the pending action.
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Just forget about the pending action.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
                
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            return;
        }

        // With storage permission granted, types 1, 2 and 3 become RingtoneManager's ringtone,
        // notification and alarm types; other values do nothing.
        switch (ringtoneType) {
        case 1:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // The action has run, so the pending marker is cleared.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void updatePlaybackUi() {
        // Only a service playing this very playlist updates the controls; otherwise the UI keeps
        // whatever it shows.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                
                // set track title
                if (trackTitleView == null) { 
                    // The title is taken from the service only when the title view reference has
                    // been reset, as playTrack and onStop do.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any queued updater is removed before posting, so repeated calls keep a
                    // single once-a-second loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // show play/pause button
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Syncs the service's playlist with the newly loaded one, keeping the current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the service on the track it
        // is playing; with either side missing nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // A service playlist matching the old local playlist skips the index search, and
                // the new playlist keeps its own current index.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the service's
                    // current item; otherwise the current item is looked up in the new playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, if the service plays item X at old index 4 and the reload
                    // placed X at index 2, indexOf returns 2 and the new playlist is pointed
                    // there.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf is tried first, then a URI match, so an item rebuilt with
                            // the same address is still found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, and the new playlist then keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list draws the right playing or paused
                // indicator for the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the early return above did not fire, including when the service had
            // no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
	/**
	 * Expansion starts from an empty playlist with the same identity as the one built in onCreate;
	 * the manager fills it from the four resource arrays and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Radio77472_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Path, source, modes and owner must match onCreate's build so the expanded playlist
        // compares as the same playlist.
        expander.path = "Radio77472/radio_playlist_406541_432666_77472";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String playlistId = getClass().getName();
        expander.ownerClassName = playlistId;

        // The manager takes the playlist through this static hand-off rather than through the
        // intent, so it must be set before startService.
        Radio77472_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77472_track_files);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77472_track_titles);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77472_track_descriptions);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77472_track_types);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77472_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist.
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        
        // The spinner stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
	}

	/**
	 * The local playlist index is set before anything else so the list highlights the new track
	 * even when playback cannot start.
	 */
	private void playTrack(int trackIndex) {
        // set playlist index
	    if (playlist != null) {
            // setCurrentIndex runs before the adapter lookup, so the adapter already reflects the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        
        // get track item
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or item means no service call is
        // made.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        
        if (item != null && audioService != null) {
            // set the service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Clearing the view reference makes updatePlaybackUi take the new now-playing text
            // from the service.
            trackTitleView = null; // reset so the title gets updated from the service
            // When the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected refreshes the UI afterwards.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
	}

	/**
	 * Saving goes through the same static hand-off as expansion; the manager writes the current
	 * playlist to the JSON file named in the intent.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.action.SAVE", null, this, Radio77472_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77472_playlist.json");
        // The hand-off is set before startService, so the service sees this playlist when it
        // handles the intent.
        Radio77472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    /**
     * The saved list index, player state and current track all live in the activity's own
     * preferences, read back by restoreScrollPosition.
     */
    private void savePlaylistState() {
    	if (layoutManager != null) {
	        // Only consider the position visible if it's completely visible
    	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        // With no fully visible row, for example during a fling, index 0 is stored instead of
	        // -1.
	        if (index == -1) {
	            index = 0;
	        }
	        
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
	            SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", index);
	                if (playlist != null) {
                        // The player state is stored by enum name, so renaming a PlaybackState
                        // constant changes what older stored values mean.
                        editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                // commit writes synchronously, so the values are on disk before onPause
	                // returns.
	                editor.commit();
	            }
	        }
    	}
    }

    /**
     * Builds a "Listening to" message as "Title (Album, Artist, Year)", followed by the
     *  URL if the item is shareable.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty; a null item or one with neither title nor URI passes an empty string into
        // listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, title "Song" with no album, artist "Band" and year "1995" gives
                // "Song (Band, 1995)"; with only a year it gives "Song (1995)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year; 
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year; 
                        }
                    } else {
                        if (hasYear) {
                            title += year; 
                        }
                    }
                    title += ")";
                }
                
                // Remote items append their URI after a space, so the shared text carries a link
                // to the stream.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // An item with no title is described by its URI alone.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string.
        return (getString(R.string.listening_to, text));
    }

    /**
     * Creates the adapter on first use and only swaps its playlist after that, then restores the
     * scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter receives this activity as context and as both listener interfaces, which is
        // how row taps and context menus reach this class.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
                    R.layout.audio_list_row_radio77472));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // The scroll index comes from the activity preferences written by savePlaylistState.
        restoreScrollPosition();
        
        // Now that we have a playlist, handle any pending autoplay.
        if (playlist != null && audioService != null) {
            // An explicit track from the intent plays only if the service is stopped, or paused on
            // another playlist, so an ongoing session is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // A service paused on this same playlist is left paused instead of being switched
                // to the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                
                // The request is used up whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here, leaving the flag unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the ringtone action, then asks with a confirm dialog before opening the system
     * write-settings screen for this app.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Store permission type and track index for when the permission is granted.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Confirm permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // Show the permission screen.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app rather than the general
                    // list.
                    intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                    // Request code 50 brings the result to onActivityResult, which checks the
                    // grant and resumes the action.
                    startActivityForResult(intent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    // Just forget about the pending action.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                // Just forget about the pending action.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * The default of 0 puts the list at its top when no index has been saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffle and repeat modes go to this named preferences file, separate from the activity
     * preferences that hold scroll and track state.
     */
    private SharedPreferences getPreferencesForState() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the local playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither is there.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // mode is always null at this point, so the block always runs.
        if (mode == null) {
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

    /**
     * Both the local and service playlists get the mode because they can be separate objects; the
     * mode is then saved by name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}

    	// Update the service's playlist too
    	Playlist audioPlaylist = (audioService != null? audioService.getPlaylist(): null);
    	// When the service holds the same object as playlist, this repeats the assignment above
    	// with no further effect.
    	if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = mode;
    	}

        SharedPreferences preferences = getPreferencesForState();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, matching how the repeat mode is stored.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu calls pass null, so only the indicator buttons show a toast.
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
    }

    /**
     * The service is told through its setter and the local playlist through its field, then the
     * mode is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    	if (audioService != null) {
    	    audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null) {
            playlist.repeatMode = mode;
    	}
    	
    	SharedPreferences preferences = getPreferencesForState();
        if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
		}

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony when the type is ringtone; the first failure shows a toast and stops.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    	if (isExternalStorageMounted()) {
        	if (playlist != null) {
        		AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        		if (item != null) {
        		    // Live streams cannot be saved as a sound file, so the toast names the refused
        		    // ringtone type.
        		    if (item.type.isLiveStream()) {
        		        // live stream
                        Toast toast = Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
        		    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        		        // Only the ringtone type needs telephony; notification and alarm sounds go
        		        // ahead on devices without a phone.
        		        Toast toast = Toast.makeText(this, 
        		                 R.string.unable_to_set_ringtone_on_wifi,
        	                     Toast.LENGTH_LONG);
        		        toast.show();
        	            return;
        		    }
        		    
                    // run the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, its playlist folder and the
                    // RingtoneManager type, and reports back by broadcast.
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
        		} else {
                    Toast toast = Toast.makeText(this, 
                    		R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
        		}
        	} else {
                Toast toast = Toast.makeText(this, 
                		R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
        	}
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            		getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
	}
	
    /**
     * The time view is looked up lazily and cached; a layout without it makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * The text is kept in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        // Save it so it can be restored later
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when both the service and a local playlist exist and isSameAs says they hold the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSame = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return (isSame);
    }

    /**
     * Exactly one of play and pause is visible when both buttons exist: pause while this playlist
     * is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing alone is not enough; a service playing another playlist still shows the play
        // button here.
        boolean doPause = (playing && isPlayingCurrentPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // shown if doPause = true.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
        	id = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	id = R.string.alarm_sound;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	id = R.string.notification_sound;
        	break;
        default:
        	// Only the three RingtoneManager types are accepted; setRingtoneOrSound passes only
        	// those.
        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(id));
    }

    /**
     * Lower-casing "Radio" yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return (("Radio").toLowerCase() + "_event");
    }

    private static boolean isExternalStorageMounted() {
        return( (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) );
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached toast is reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created empty on first use; setText then gives it the message.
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
     * One listener serves both buttons, so callers tell OK from cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    
    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so the check
     * only runs on newer versions.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // If Android 6.0+, then check the status of WRITE_SETTINGS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return (hasPermission);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Tablets and Wi-Fi-only devices usually report PHONE_TYPE_NONE, which hides the ringtone
        // entry and blocks that type.
        if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return (hasTelephony);
    }
    
    /**
     * Expands the refresh item's action view as a progress indicator, or records the request for
     * onCreateOptionsMenu when the item is not available yet.
     */
    private void startRefreshAnimation() {
        boolean doLater = true;  // true if onCreateOptionsMenu hasn't let us set menu items yet.

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doLater = false;
        }

        // Reset to false once the animation has started, so onCreateOptionsMenu does not start it
        // twice.
        startProgressWhenReady = doLater;
    }
    
    /**
     * Collapses the indicator if there is one and clears any deferred start, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    // Inner classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, as local broadcasts are delivered there, so it may touch views
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action selects one of the branches below; an action matching none of them has no
            // effect.
            String action = intent.getAction();

            // Only handle broadcasts for this playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are ignored so this screen's controls do not
                // follow a different station.
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to be an exact PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // Preparing switches to the pause button ahead of playback, steadies the time
                // label and resets position to "0:00".
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // switch to pause button
                    updatePlayPauseButtons(true);
                    
                    if (labelBlinker != null && currentTimeView != null) {
                        labelBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // reset time
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar is looked up again here since onStop released it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    
                    // switch to play button
                    updatePlayPauseButtons(false);

                    if (labelBlinker != null && currentTimeView != null) {
                        labelBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing refreshes the whole UI, which also restarts the position timer, then
                // ends any paused blinking.
                case Playing:
                    updatePlaybackUi();
                    
                    // switch to pause button
                    updatePlayPauseButtons(true);
                    
                    if (labelBlinker != null && currentTimeView != null) {
                        labelBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused keeps the current time visible but blinking, through the label blinker.
                case Paused:
                    // switch to play button
                    updatePlayPauseButtons(false);
                    
                    // blink the time label while paused
                    if (labelBlinker != null) {
                        labelBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                
                // Update adapter for playing/paused indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any state change redraws the rows so the playing or paused indicator moves with
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when held; the label always shows the formatted position
                // from the extra, 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The title comes straight from the broadcast extra rather than from the service.
                String trackTitle = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, a real title is
                // replaced by a blank.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Matches the Stopped branch above, so a late text change after a stop cannot
                    // bring back an old title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                
                setTrackTitle(trackTitle);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // The condition reduces to the ERROR action; TRACK_CHANGED and every other action
                // fall through here with no effect. A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Runs on the main thread; it turns the manager's load, expand and error broadcasts into
     * playlist swaps and spinner updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Handling of a loaded playlist: it replaces the local one, keeps modes, syncs the
            // service, shows the list and saves the file.
            if ("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out against the old playlist: true when the service has
                // no playlist or already plays the old one, so the service only follows when it
                // was on this station.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // getPlaylistMode still reads the old playlist here; for example an old playlist
                // in SHUFFLE makes the loaded one SHUFFLE too.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77472_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The playlist comes from the manager's static hand-off, not from the intent;
                    // if it is null nothing changes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist can already hand the new playlist to the service; the
                    // updateService step below repeats that only for a service that was on the old
                    // playlist.
                    syncServicePlaylist(playlist);

                    // Show playlist.
                    refreshPlaylistView();

                    // save our updated playlist
                    savePlaylist();
                    
                    // audioService is non-null whenever updateService is true, per the check
                    // above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // update UI
                    updatePlaybackUi();
                    
                    // A service already paused on the new playlist sends no fresh Paused
                    // broadcast, so the blinker is started here.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (labelBlinker != null) {
                            labelBlinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fall back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion mirrors the load branch but skips savePlaylist, since the manager was
                // asked to save after expanding.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77472_PlaylistManager.getCurrentPlaylist();
                // If the manager's hand-off is null, only the spinner is stopped below.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    // Only a service that was playing the old playlist is switched to the expanded
                    // one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // The spinner stops whether or not a new playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be an exact PlaylistStatus constant; a missing extra is
                // ignored.
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error stops the spinner; other error statuses leave the UI
                    // unchanged.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with playback state, then redraws the list if anything changed.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, cache service and player
         * service through it.
         */
        Radio77472 activity; 

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever any entry is rewritten, and returned so onPostExecute knows whether to
            // redraw.
            boolean dataChanged = false;
            
            // Without a playlist or a bound cache service the task returns false and touches
            // nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network answers are read once at the start, so every item sees the same
                // conditions.
                boolean hasWifi = NetworkState.isConnected();
                boolean hasInternet = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback state only matters when the service is playing this playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Use current item only if it is the current playlist
                    AudioItem currentItem = (isCurrentPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty());
                    // The count is taken once; the loop also stops early when the task is
                    // cancelled.
                    int count = activity.playlist.size();
                    // isCancelled is checked each pass, so onStop's cancel stops the loop within
                    // one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // When this playlist is not the service's, currentItem is
                            // AudioItem.empty() and no item counts as current.
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service knows about are reconciled; the others
                            // go straight to the current-item step.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                
                                // A cached flag with no file behind it is cleared.
                                if (entry.cached) {
                                    // Clear the flag if the cached file is gone.
                                    boolean hasFile = (hasWifi && activity.audioCacheService != null && 
                                                   entry.fileName != null && entry.fileName.length() > 0 &&
                                                   new File(activity.audioCacheService.getFilePath(entry.fileName)).exists());
                                    // Clearing the flag counts as a change so the row redraws
                                    // without its cached mark.
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes flagged as cached if its file
                                    // exists, or drops to NONE otherwise; either way the row
                                    // changes.
                                    boolean hasFile = (hasWifi && activity.audioCacheService != null && 
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(entry.fileName)).exists());
                                    // With the file present the cached flag is set on top of the
                                    // DOWNLOADED state.
                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    
                                    dataChanged = true;
                                }
                                    
                                // The state is read from the same entry as above, so a flag change
                                // just made does not alter it.
                                CacheItem.CacheState state = entry.state;
                                // A QUEUED entry is resumed when downloads are allowed, unless the
                                // item is a live stream or not downloadable.
                                if (hasInternet && state == CacheItem.CacheState.QUEUED) {
                                    // A resumed download does not set dataChanged, since the entry
                                    // keeps its state here.
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        // Resume this download.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING left on an item that is not the
                                    // service's current track, or not on its playlist, is reset to
                                    // STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            
                            // Update the status of the current item
                            if (isCurrentPlaylist && isCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused is left
                                    // alone, and continue skips marking a change.
                                    continue;
                                }
                                
                                // The current item's status is written on every run, so it always
                                // counts as a change.
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player service only the file-based checks run; playback states are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                
                                if (entry.cached) {
                                    // Clear the flag if the cached file is gone.
                                    boolean hasFile = (hasWifi && activity.audioCacheService != null && 
                                                   entry.fileName != null && entry.fileName.length() > 0 &&
                                                   new File(activity.audioCacheService.getFilePath(entry.fileName)).exists());
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = (hasWifi && activity.audioCacheService != null && 
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(entry.fileName)).exists());
                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            
            // Autoboxed to Boolean for the untyped AsyncTask result.
            return (dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a boxed boolean.
            Boolean dataChanged = (Boolean)result;
            
            // A task cancelled after finishing its work does not redraw the list.
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
