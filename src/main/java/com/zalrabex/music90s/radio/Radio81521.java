/*
 * Shows one radio playlist in a RecyclerView with play, pause, stop, previous and next controls, a
 * running time, a track-info dialog and a long-press menu for sharing, caching and system sounds,
 * while AudioService does the actual playing. onStart binds to the service and registers local
 * broadcast receivers, and onStop unbinds, unregisters and saves a manager-backed playlist. In
 * between, commands go out as intents and state comes back as broadcasts. The playlist object is
 * shared with the service through setPlaylist, and isPlayingThisPlaylist gates every
 * service-driven update. The playlist is either built straight from resource arrays or loaded and
 * expanded through Radio81521_PlaylistManager, whose results reach PlaylistManagerReceiver.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;
import com.zalrabex.music90s.radio.Playlist.AdvanceReason;
import com.zalrabex.music90s.radio.Playlist.PlaylistSource;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's TrackClickListener and ContextMenuListener so that row taps reach
 * onTrackClick and long-presses reach onCreateTrackContextMenu. It also implements
 * View.OnClickListener for the control buttons that onCreate wires up.
 */
public class Radio81521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/*
	 * Constants
	 */
	protected static final String PLAYLIST_FILENAME = "Radio81521_playlist.json";
	/**
	 * When cacheConnection connects, the cache service gets this as its current file;
	 * URL_CACHE_FILENAME below is what it preloads at the same moment.
	 */
	protected static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	protected static final String URL_CACHE_FILENAME = "Radio81521_cache.dat";
	/**
	 * saveListState writes these three keys into this activity's own preferences; only
	 * LIST_INDEX_KEY is read back, by restoreListPosition.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	protected static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Keys in the shared audio preferences file from getAudioPreferences, rewritten whenever the
	 * shuffle or repeat mode changes.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; together they carry the
	 * track-info dialog contents, the status line and the refresh flags across a recreation.
	 */
	protected static final String STATUS_STRING_KEY = "StatusText";
	protected static final String GETTING_INFO_KEY = "GettingTrackInfo";
	protected static final String INFO_TITLE_KEY = "TrackInfoTitle";
	protected static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
	protected static final String INFO_ARTIST_KEY = "TrackInfoArtist";
	protected static final String INFO_YEAR_KEY = "TrackInfoYear";
	protected static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	protected static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	protected static final String PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
	protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	protected static final String PLAYLIST_REBUILD_KEY = "PlaylistIsExpandable";
	protected static final String SHOWING_INFO_KEY = "ShowingTrackInfo";
	protected static final String BAD_HTML_KEY = "LastBad7Html";
	protected static final String SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow. INFO_DIALOG shows
	 * the collected track info, and GET_INFO_DIALOG is the spinner shown while that info is
	 * fetched.
	 */
	protected static final int INFO_DIALOG = 2;
	protected static final int GET_INFO_DIALOG = 3;
	/**
	 * These three values do triple duty: they are the context-menu group ids for the sound
	 * actions, the request codes passed to requestPermissions, and the values held in
	 * pendingRequestType. onRequestPermissionsResult and setTrackAsSoundAfterPermission rely on
	 * all three uses matching.
	 */
	private static final int PERMISSION_CODE_RINGTONE = 1;
	private static final int PERMISSION_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * stored sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Name given to every playlist built here, both the direct build in onCreate and the empty
	 * shell handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Radio81521/radio_playlist_406541_432666_81521";

	private static boolean retainPlayback = true;

	/*
	 * Status, progress and sound
	 */
	private Playlist playlist;
	/**
	 * Shared by every instance of this activity; only used to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper libraryHelper = new AndromoActivity.ActivityHelper();
	/**
	 * A sound request waiting on a permission, held as the PERMISSION_CODE_* type and the track
	 * position; both are -1 when nothing is waiting. Each permission path resets them once it
	 * finishes or is declined.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible text instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle. It survives recreation through STATUS_STRING_KEY and is
	 * compared against the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * Starting colors, kept only until applyThemeColors, called at the end of onCreate, replaces
	 * them from the theme or the toolbar swatch.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTintColor = -536870913;
	private int toolbarSwatchColor;
	private AudioService audioService;
	/**
	 * serviceStarted is set as soon as a bind is requested, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Gates for the long-press menu. The three sound entries are added only when their flag is
	 * true, and onContextItemSelected ignores groups 1 to 3 otherwise, so with these values the
	 * sound entries never appear while Share is offered in both menus.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareInContextMenu = true;
	private boolean shareInOptionsMenu = true;
	/**
	 * True while INFO_DIALOG is up. It is saved across recreation and makes onCreate request the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays call for the playlist manager (Playlist.isExpandable) rather
	 * than a direct build; it decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when the options menu is built with refreshNeeded true and null otherwise; while it
	 * is null, start requests are parked in progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner was requested before the menu item existed; onCreateOptionsMenu starts it
	 * once the item is there.
	 */
	private boolean progressStartPending;
	private boolean refreshNeeded;
	/**
	 * Flipped on every blink tick so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so track-info
	 * results posted here can touch dialogs.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * The item whose info is being fetched and the task fetching it. Both are cleared when the
	 * result is shown or the spinner is cancelled, and pendingItem is saved in the bundle so a
	 * fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI compared by isNewBadHtml: a live stream whose URI equals it skips the stream info task
	 * and shows empty info. It is volatile, so a write from another thread becomes visible here.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog's ScrollView; it is saved in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of INFO_DIALOG, inflated once in onCreateDialog and refilled in onPrepareDialog
	 * on each showing.
	 */
	private View trackInfoView;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Text for the sections of INFO_DIALOG. setTrackInfo fills these fields, and onPrepareDialog
	 * hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stays -1 until onCreate picks the default station; the share text falls back to that
	 * station's name.
	 */
	int stationId = -1;
	private ImageButton playButton, pauseButton, stopButton;
	private CacheSyncTask cacheTask;
	private PendingLoader cacheHelper;
	private AudioCacheService audioCacheService;
	/**
	 * Reconciles this activity with the service once it is bound. If the service already holds a
	 * non-empty playlist that is the same as ours, the activity adopts the service's object,
	 * keeping its index and state, and points the adapter at it; a different playlist is left
	 * alone; a missing or empty one is replaced by ours. A requested auto-play track then starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, so queries become direct
			// method calls rather than intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingState();
			
			// A paused track on this playlist shows a blinking time, so the blink restarts after
			// every rebind.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				// restart blinking current time
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				// If the service already has a newer version of this playlist, use it
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// Give the service this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// autoPlayTrack is cleared here so that refreshPlaylistAdapter does not start the
				// same track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};
	/**
	 * Keeps the cache service and points it at this screen's cache files once bound. On disconnect
	 * only the flag and cacheHelper are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preload(URL_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	private boolean cacheBound;
	/**
	 * Each tick toggles the time view, which is how a paused track's time flashes; ticks do
	 * nothing while there is no time view.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Show or hide current time, depending on current state
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		} 
	});
	/**
	 * Polls the service once a second while it plays and shows the position on the seek bar and in
	 * the time view, with a position of -1 shown as 0:00. It reposts itself on whichever view
	 * exists; updateNowPlayingState starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				// The chain ends here once playback is paused or stopped, because no further
				// repost is made.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Directs work to AudioService, which reports back through broadcasts
	@Override
	public void onClick(View v) {
		// A null view can arrive from a direct call; nothing is done for it.
		if (v == null) {
			return;
		}
		
		Intent intent;
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service first, so the track index in the intent
			// refers to it; with no playlist the index sent is 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}	
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, the service moves the track. Otherwise only
			// the local current index moves and the rows redraw, without starting playback.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Radio81521.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id ==  R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and toasts the new one.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id ==  R.id.indicator_repeat) {
			// 3 possible states
			switch (Playlist.repeatModeOf(playlist)) {
				// OFF moves to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF;
				// setRepeatMode also updates the service and the stored preference.
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Items built in onCreateTrackContextMenu carry the track position as their item id and the
	 * action as their group id. Handled groups return true even when a flag or a null check made
	 * them do nothing, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int trackIndex = item.getItemId();
		// INVALID_POSITION marks an item not tied to a list row, so it is left to the base class.
		if (trackIndex == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		// trackIndex = index of the track whose context menu was used
		switch (item.getGroupId()) {
		case 1:	// Ringtone
			// The sound groups first need write-settings access: if it is held, the flow moves on
			// to the storage-permission step, and otherwise the user is sent to the system
			// settings screen.
			if (!ringtoneAllowed) {
				break;
			}
			// Writing system settings needs a special permission on Android 6.0 and later
			if (canWriteSettings()) {
				setTrackAsSoundAfterPermission(PERMISSION_CODE_RINGTONE, trackIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, trackIndex);
			}
			break;
		case 2:	// Notification sound
			if (!notificationSoundAllowed) {
				break;
			}
			if (canWriteSettings()) {
				setTrackAsSoundAfterPermission(PERMISSION_CODE_NOTIFICATION, trackIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION, trackIndex);
			}
			break;
		case 3:	// Alarm sound
			if (!alarmSoundAllowed) {
				break;
			}
			if (canWriteSettings()) {
				setTrackAsSoundAfterPermission(PERMISSION_CODE_ALARM, trackIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_CODE_ALARM, trackIndex);
			}
			break;
		case 4:	// Share
			if (!shareInContextMenu) {
				break;
			}
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Share text is built from the item's title, album, artist, year and, for
					// remote items, its URI.
					String listeningTo = buildListeningToText(audioItem);
					if (listeningTo.length() == 0) {
						listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GET_INFO_DIALOG);
				}
			}
			break;
		// Schedules a download whose completion fires a PLAY intent for this track, so it plays
		// once cached. Only downloadable items that are not live streams qualify.
		case 11:  // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Add a PendingIntent to cause playback when the download is complete. 
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81521_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
					}
					// The service loads the playlist through this intent before playing
					Intent loadIntent = Radio81521_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// Nested PendingIntent, under its own fresh request code, that runs the
					// manager's load of PLAYLIST_FILENAME; the service loads the playlist through
					// it before playing.
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With the cache service bound it is called directly; otherwise the same
						// request goes to AudioCacheService as an intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same eligibility as download-and-play, but nothing plays afterwards.
		case 12: // Save to cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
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
		// Cancels a running download; this needs the bound cache service and has no intent
		// fallback.
		case 13: // auto cache
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Both of these groups simply play the track.
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:	// pause
			if (audioService != null && playlist != null) {
				// Pause and stop act only when trackIndex is the service's current track in this
				// same playlist; otherwise nothing happens.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					// playerType 3 and auto-play off are set on the service before every command
					// this activity sends.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:	// stop
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Stops this track if it is the service's current one in the same playlist, and in either
		// case resets the item's cached size to 0 when the cache service is bound. The rows redraw
		// only if one of these happened.
		case 18:	// pause/stop
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback(); 
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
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
		case 19:	// delete from cache
			// Deletes the cached file for the item, either directly or by DELETE intent when the
			// cache service is not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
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
			// The user's action was not recognized
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * The order of steps matters. The controls stub is inflated before the buttons are looked up,
	 * and the RecyclerView and layout manager exist before any playlist reaches
	 * refreshPlaylistAdapter. Saved state is restored before the playlist request so that the
	 * request's max age can depend on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoSaved = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81521_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so lookups of R.id.music_controls still
			// find it.
			controlsStub.setInflatedId(View.NO_ID);
			// Inflate the audio controls layout
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once and wired to onClick; updatePlayPauseButtons reuses these
		// references.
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
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_INFO_KEY);
			trackInfoSaved = pendingItem != null;	// may not be showingTrackInfo, only getting it
			trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_STRING_KEY);
			// Shows the last status line at once; the service may replace it after binding.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean(PROGRESS_ACTION_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_REBUILD_KEY);
		}
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreation does not repeat the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is issued, because
		// that run's broadcast will deliver the playlist.
		if (!Radio81521_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81521_track_types, R.array.Radio81521_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Max age in milliseconds: 0 when the info dialog was showing or a fetch was
				// pending, otherwise 86400000, which is 24 × 60 × 60 × 1000, or one day.
				long ttl = showingTrackInfo || trackInfoSaved ? 0 : 86400000L;
				loadPlaylist(ttl);
			} else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built synchronously from the four resource arrays. Shuffle comes from
				// getPlaylistMode, which gives SEQUENTIAL here because neither a playlist nor a
				// service exists yet, and repeat starts OFF.
				expander.name = PLAYLIST_NAME;
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Radio81521_track_files, R.array.Radio81521_track_titles,
						R.array.Radio81521_track_descriptions, R.array.Radio81521_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Loading and/or expanding.
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed here; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81521_track_types, R.array.Radio81521_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Resumes the spinner for an expansion that is still running.
			if (Radio81521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		// Compute initial state
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch color yet, so the text colors come from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
	 * them before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a later recreation from reopening the dialog.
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
			case GET_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner aborts the fetch and drops the dialog so that the next
				// request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_INFO_DIALOG);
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
		// Share is pinned to the toolbar with its icon, or removed when sharing from the options
		// menu is off.
		if (shareInOptionsMenu) {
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
		// Refresh is offered only when the playlist comes from the manager. Its item is kept so
		// start and stop of the refresh animation can expand or collapse it, and a parked start
		// request runs now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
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
		// Cancels the info fetch and drops the references to it, its item and the service.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for the items handled here, except the shuffle entries, which leave handled
	 * false so that super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// This screen always answers that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				// The repeat entries need a playlist; without one the item falls through to super.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.refresh:
				// Saves the scroll position first, then asks the manager to rebuild the playlist;
				// the result comes back as PLAYLIST_EXPANDED.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Share this list
				String listeningTo = "";
				// When the service is idle, the text comes from this playlist's current item. When
				// it is active, the text is the service's now-playing text plus the URI of a
				// remote item.
				if (audioService == null || !audioService.isActive()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = buildListeningToText(playlist.getCurrentItem());
					}
				} else {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (listeningTo.length() > 0) {
								listeningTo = listeningTo + " " + audioItem.uri;
							} else {
								listeningTo = audioItem.uri;
							}
						}
					}
				}
				// Falls back to naming the station when nothing else produced text.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen leaves the foreground.
		saveListState();
		retainedInstance = false;
	}

	/**
	 * Runs before every showing. For INFO_DIALOG it copies the trackInfo fields into
	 * trackInfoView; for GET_INFO_DIALOG it starts the fetch for pendingItem, so showing the
	 * spinner is what launches the task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		switch (id) {
			case INFO_DIALOG:
				// Does nothing unless the dialog is meant to be visible and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// The title always shows, with a placeholder when it is empty.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a divider line and a text. It is shown only
				// when its string is non-empty and is removed from the layout otherwise; the same
				// pattern repeats for album, year, shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// This section holds the listener and bitrate summary that setTrackInfo builds,
				// and it is empty when no stream statistics were obtained.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is applied in a post so it runs after the new text is laid
						// out; before layout there is no content height to scroll into.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			case GET_INFO_DIALOG:
				// Live streams go to StreamInfoTask2 unless their URI equals lastBadHtml, in which
				// case empty info is shown at once. Assets are read by MetadataLoader through an
				// AssetFileDescriptor, and anything else goes to StreamInfoTask with its URI.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio81521$15(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						if (item.isAsset()) {
							MetadataLoader task = new MetadataLoader(new Radio81521$16(this, item));
							pendingTask = task;
							try {
								AssetFileDescriptor afd;
								String uri = item.uri;
								// The asset path is folder/uri, or the bare uri when the playlist
								// has no folder; for example, folder music and uri a.mp3 give
								// music/a.mp3.
								String path = playlist != null ? playlist.folder : null;
								if (path == null || "".equals(path)) {
									path = uri;
								} else {
									path = path + "/" + uri;
								}
								afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (final IOException e) {
								// Opening the asset failed, so the pending state is cleared,
								// letting a later request start, and the follow-up is posted to
								// the main thread.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Radio81521$17(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(new Radio81521$16(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, a follow-up is posted instead of starting a task.
					if (mainHandler != null) {
						mainHandler.post(new Radio81521$18(this));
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
	 * The request codes are the PERMISSION_CODE_* values, so the code alone says which sound type
	 * to set, and the track comes from pendingTrackIndex. The pending pair is cleared whatever the
	 * outcome, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		    case PERMISSION_CODE_RINGTONE: {
		    	// If request is cancelled, the result arrays are empty.
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
		    }
		    case PERMISSION_CODE_NOTIFICATION: {
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
		    }
		    case PERMISSION_CODE_ALARM: {
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
		    }
		    default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    }
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed. An EXPANDED status triggers a new
		// expansion, SAVED reloads the file with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio81521_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate reads back. The info dialog's scroll is taken from the live view
	 * only while the dialog is showing; otherwise it is not saved and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_INFO_KEY, pendingItem);
		}
		outState.putString(BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLL_KEY, trackInfoScrollY);
			}
		}
		outState.putString(INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(INFO_YEAR_KEY, trackInfoYear);
		outState.putString(INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_ACTION_KEY, progressStartPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_REBUILD_KEY, playlistExpandable);
		outState.putString(STATUS_STRING_KEY, statusText);
	}
	
	/**
	 * Binds to AudioService with BIND_AUTO_CREATE, which creates the service when needed, then
	 * registers the three local receivers. Each registration is guarded by a null receiver field
	 * that onStop resets, so repeated starts never register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is reread each time the screen starts.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The START action and the player type travel on the bind intent.
			Intent intent =  new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} 

		if (audioServiceReceiver == null) {
			// Service broadcasts handled by AudioServiceReceiver; TRACK_CHANGED is in the filter,
			// but that receiver takes no action on it.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Manager results for this playlist; PlaylistManagerReceiver acts on LOADED,
			// NOT_LOADED, EXPANDED and ERROR.
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service was doing something while we were stopped, reflect that state
		updateNowPlayingState();
	}

	/**
	 * Mirrors onStart: it unbinds and unregisters so that no callbacks reach a stopped screen. A
	 * manager-backed playlist is first written back to PLAYLIST_FILENAME, unless the manager is
	 * already saving or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio81521_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the audio service
		if (serviceBound) {
			unbindService(audioConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these cached views forces fresh lookups. updateNowPlayingState also treats a
		// null trackTitleView as its cue to refresh the title.
		trackTitleView = null;	
		seekBar = null;	
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBodyTextColor) {
		// -1 means no swatch, so only the theme text color is applied.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyThemeColors(toolbarBodyTextColor);
	}
	
	/**
	 * Picks a text color from the argument, or from the toolbar theme when the argument is -1 and
	 * a theme is set. It applies that color to the play, pause and stop icons, where SRC_IN keeps
	 * each icon's shape but replaces its color, and to the title and time texts.
	 */
	private void applyThemeColors(int toolbarBodyTextColor) {
		if (toolbarBodyTextColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			toolbarTextColor = toolbarBodyTextColor;
		}
		toolbarTintColor = toolbarTextColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeRes), toolbarTextColor);
		}
		ImageView button;
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81521_activity_title);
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
		// Delegates to the shared helper with the material key.
		return libraryHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request is stored, the flow continues to the storage-permission step; otherwise the request
	 * is forgotten.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			if (pendingRequestType != -1 && pendingTrackIndex != -1) {
    				setTrackAsSoundAfterPermission(pendingRequestType, pendingTrackIndex);
    			}
    		} else {
            	pendingRequestType = -1;
            	pendingTrackIndex = -1;    			
    		}
        }
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	/**
	 * Adds entries whose group is the action and whose item id is the position, which
	 * onContextItemSelected decodes. An invalid position or a missing playlist gives an empty
	 * menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is also hidden on devices without telephony.
			if (ringtoneAllowed && hasTelephony()) {
		    	menu.add(PERMISSION_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
		    	menu.add(PERMISSION_CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
		    	menu.add(PERMISSION_CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareInContextMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, which mean no row, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds "title (album, artist, year)" from only the parts that are present, appends the URI
	 * for remote items, and uses the bare URI when there is no title. For example, title Song,
	 * artist Band, year 1999 and no album give Song (Band, 1999). The result is always wrapped in
	 * the listening_to string, even when empty.
	 */
	private String buildListeningToText(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					listeningTo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					listeningTo = trackTitle;
				}
			} else {
				String station = audioItem.uri;
				if (station != null && station.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (M) there is no runtime check for this, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Hands the manager an empty playlist with this screen's name, modes and owner through the
	 * static setCurrentPlaylist, then starts EXPAND with the resource arrays and
	 * SAVE_AFTER_EXPANDING. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * spinner runs until one of them stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81521_PlaylistManager.class);
		
		// Create the playlist object that the manager adds the tracks to
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_NAME;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// This is set before startService so the manager finds the shell when it handles the
		// intent.
		Radio81521_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81521_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81521_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81521_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81521_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position, then deals with a pending auto-play request.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Use custom xml layout
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81521));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Auto-play the requested track if the service is stopped, or paused on another playlist
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play does not interrupt anything: it starts only when the service is
				// stopped or is paused on another playlist, and the request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the local playlist's mode first, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			} 
		}
		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		// Save list scroll position and the current track
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no completely visible row, for example in an empty list, and is stored as 0.
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, listIndex);
				if (playlist != null) {
					editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than ttlMillis. The outcome
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long ttlMillis) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.LOAD", null, this, Radio81521_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.SAVE", null, this, Radio81521_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from its static slot, so this must run before the intent
		// is sent.
		Radio81521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clears the pending fetch state at once, then swaps the spinner for INFO_DIALOG on the main
	 * thread. showingTrackInfo is set before showDialog because onPrepareDialog returns early
	 * without it, and the scroll resets to the top for new info.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_INFO_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * These static helpers give other classes in the package access to this activity's private
	 * showTrackInfo and track-info fields.
	 */
	static void showLiveTrackInfo(Radio81521 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio81521 radio) {
		radio.pendingTask = null;
	}

	static void clearPendingTrackInfoItem(Radio81521 radio) {
		radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio81521 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * With real stream info, the title gains the current song after a blank line, and the
	 * shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines. With
	 * null or the empty info only the item title is kept. Artist, album and year are always
	 * cleared, which hides those sections, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 result) {
		String shoutcastInfo;
		if (result != null && result != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status counts as online.
			String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo = status + newLine +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, which may be the same
	 * object after onServiceConnected, then persists it. A toast appears only when a message is
	 * given; the menu callers pass null for a silent change.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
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

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except the service is told through setRepeatMode rather
	 * than by editing its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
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
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Every service-driven screen update relies on this test, so state belonging to another
	 * playlist is ignored.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isNewBadHtml(String uri) {
		// False for a null URI or for one equal to lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCacheFileValid(String fileName) {
		// Needs the bound cache service to turn the file name into a path, then checks that the
		// file exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen. OK starts
	 * that screen for a result; any other choice or a cancel forgets the request. onActivityResult
	 * continues the flow.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    	pendingRequestType = requestType;
    	pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user allow writing settings in the Android settings
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				// Targets this app's own entry in the write-settings screen.
        				intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
        				startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
            
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break; 

                    default: 
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
		}});
	}
	
	private static String getAnalyticsEventName() {
    	// Yields radio_event.
    	return "Radio".toLowerCase() + "_event";
    }
		
	/**
	 * Looks the view up lazily, since onStop does not keep it and it may not exist yet.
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
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream (its length is unknown) and, for ringtones, the device has
	 * telephony. Each failure shows a toast. On success SetRingtoneService receives the item,
	 * folder and type.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
	    		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	    		if (audioItem != null) {
	    			if (audioItem.type.isLiveStream()) {
	    				// Can't download unknown length content
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	    				return;
	    			}
	    			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				return;		    				
	    			}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
	    		} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
		    } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws.
	 */
	private String getSoundTypeLabel(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);  
	}
	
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
	
	private void startRefreshAnimation() {
		// Expanding the action view shows the spinner. If the menu has not been built yet, the
		// request is parked for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels a parked start request.
		progressStartPending = false;
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			// Forces the time visible, since the blink may have stopped on a hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and time display, looking the seek bar up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so it is still saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Refreshes title, time, progress polling and the play/pause buttons from the service, but
	 * only when the service holds this playlist. The title is refreshed only when trackTitleView
	 * was reset by playTrack or onStop; later changes arrive by broadcast.
	 */
	private void updateNowPlayingState() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() && currentTimeView != null) {
						// The old callback is removed first so that only one polling chain runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Connects the given playlist to the service, keeping the service's current track
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new one is handed over directly. Otherwise, when the
		// service's playlist no longer matches the current one, it must be the same as the new one
		// or nothing is handed over. The new playlist then takes the service's index, found from
		// the playing item by object and then by URI if the stored index is -1 or points
		// elsewhere. In all handed-over cases the service's state is copied and the new playlist
		// becomes the service's.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) { 
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// A second lookup by URI covers an equal track held in a different
								// item object.
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Don't set it if an invalid track number was obtained
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Second gate, for WRITE_EXTERNAL_STORAGE. If it is missing, an explanation may be shown
	 * first, then the permission is requested with the PERMISSION_CODE_* value as request code so
	 * that onRequestPermissionsResult can finish the job. If it is held, the sound is set at once
	 * and the pending pair cleared.
	 */
	private void setTrackAsSoundAfterPermission(final int requestType, final int trackIndex) {
		// If file access permission isn't allowed, prompt user
    	pendingRequestType = requestType;
    	pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, 
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
		        // Show an explanation to the user before requesting the permission
		        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
                        	case DialogInterface.BUTTON_POSITIVE:
                        		ActivityCompat.requestPermissions(Radio81521.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                
                             case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break; 

                            default: 
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
			                }
		            }

		        }, new DialogInterface.OnCancelListener() {
		        	@Override
					public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
				}});
		        
        } else {
            // No explanation needed, we can request the permission.
			    	ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);

        }
		} else {
			// We have permission. Do the work.
		    switch (requestType) {
		    case PERMISSION_CODE_RINGTONE :
		    	setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    	break;
		    case PERMISSION_CODE_NOTIFICATION :
		    	setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	break;
		    case PERMISSION_CODE_ALARM :
		    	setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		    	break;
		    default:
		    	break;
		    }
	    	pendingRequestType = -1;
	    	pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Pause shows only while this playlist is playing and play shows otherwise, so exactly one of
	 * the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
	 * Sets the local current index, then looks the item up through the adapter. With no adapter or
	 * no item at trackIndex, nothing is sent to the service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
                audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the title view makes updateNowPlayingState fetch the new track's title.
				trackTitleView = null;
				// If the service is not yet bound, it binds with the same intent, and
				// onServiceConnected then refreshes the screen.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingState();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED install the delivered playlist, sync it
	 * with the service and refresh the list, carrying over the old repeat mode and the current
	 * shuffle mode. LOADED also saves the playlist and refreshes the now-playing state, while
	 * EXPANDED stops the spinner. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR
	 * stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service unless it's using another playlist
				boolean needNewPlaylist = true;
				// By operator precedence this reads: no service, or a service holding a playlist
				// different from the old one. needNewPlaylist therefore stays true when the
				// service holds none or this same playlist, and it is computed before the field is
				// replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio81521.this.playlist)) {
					needNewPlaylist = false;
				}
				// Both modes are read before the field is replaced.
				RepeatMode repeatMode = Playlist.repeatModeOf(Radio81521.this.playlist);
				ShuffleMode shuffleMode = getPlaylistMode(); 
				Playlist playlist = Radio81521_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio81521.this.playlist = playlist;
					// Repeat and shuffle come from the previous playlist and getPlaylistMode, not from the
					// loaded playlist.
					Radio81521.this.playlist.repeatMode = repeatMode;
					Radio81521.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio81521.this.playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (needNewPlaylist) {
						audioService.setPlaylist(Radio81521.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingState();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == PlaybackState.Paused) {
						// restart blinking current time
						startBlinking();
					}
				} 
			} else if ("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needNewPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio81521.this.playlist)) {
					needNewPlaylist = false;
				}
				RepeatMode repeatMode = Playlist.repeatModeOf(Radio81521.this.playlist);
				ShuffleMode shuffleMode = getPlaylistMode(); 
				Playlist playlist = Radio81521_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio81521.this.playlist = playlist;
					Radio81521.this.playlist.repeatMode = repeatMode;
					Radio81521.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio81521.this.playlist);
					refreshPlaylistAdapter();
					if (needNewPlaylist) {
						audioService.setPlaylist(Radio81521.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalrabex.music90s.radio.Radio81521.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Updates the controls from service broadcasts, but only while the service holds this
	 * playlist; TRACK_CHANGED passes the filter yet falls through without effect.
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
				// valueOf throws on a null or unknown state name.
				switch (PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button and a zeroed time, so the controls look
				// busy before any audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Clears the title after a stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingState();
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
				// The rows redraw after every state change so the adapter reflects the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped, any
				// status line other than that placeholder is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
	
	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * The activity whose playlist and services this task reads; doInBackground reads those
		 * fields from the background thread.
		 */
		Radio81521 activity;

		@Override
		protected void onCancelled() {
		}
		
 		@Override
 		protected Object doInBackground(final Object... params) {
			Playlist playlist = activity.playlist;
			boolean cachedChanged = false;
 			// Both the playlist and the bound cache service are needed; without them the task
 			// reports no change.
 			if (playlist != null && activity.audioCacheService != null) {
 				// A cached flag survives only while the network is connected and the file still
 				// exists, and queued downloads start only when downloading is allowed.
 				boolean cacheAllowed = NetworkState.isConnected();
 				boolean downloadAllowed = NetworkState.isDownloadAllowed();
 				
 				if (activity.audioService != null) {
 					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
 					// When the service is on another playlist, an empty item is compared instead
 					// of the service's item, and the playlistActive checks below guard the same
 					// case.
 					AudioItem playingItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
 					int size = activity.playlist.size();
 					// The loop stops early once cancellation is requested, as onStop does.
 					for (int i=0; i<size && !isCancelled(); i++) {
 						AudioItem audioItem = activity.playlist.getItem(i);
 						if (audioItem != null) {
 							String uri = audioItem.uri;
 							boolean isCurrent = audioItem.isSameAs(playingItem);
 							if (activity.audioCacheService.hasItem(uri)) {
 								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
 								// An item flagged cached but unusable loses the flag. An item in
 								// DOWNLOADED that is not flagged gets flagged if usable, and is
 								// otherwise reset to NONE.
 								if (cacheItem.cached) {
 									if (!(cacheAllowed && activity.isCacheFileValid(cacheItem.fileName))) {
 										activity.audioCacheService.setItemFlag(uri, false);
 										cachedChanged = true;
 									}
 								} else if (cacheItem.state == CacheState.DOWNLOADED) {
 									if (cacheAllowed && activity.isCacheFileValid(cacheItem.fileName)) {
 										activity.audioCacheService.setItemFlag(uri, true);
 									} else {
 										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
 									}
 									cachedChanged = true;
 								}
 								
 								CacheState state = cacheItem.state;
 								// Queued items start downloading once downloading is allowed.
 								if (downloadAllowed && state == CacheState.QUEUED) {
 									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
 										activity.audioCacheService.downloadFile(audioItem.uri);
 									}
 								// Must exclude the current item if it is actually in that state
 								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) 
 										&& (!playlistActive || !isCurrent)) {
 									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
 									cachedChanged = true;
 								}
 							}
 							// The service's current item takes the live state: STREAMING or
 							// PLAYING while playing, PAUSED while paused.
 							if (playlistActive && isCurrent) {
 								if (activity.audioService.isPlaying()) {
 									if (activity.audioService.isStreaming()) {
 										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
 									} else {
 										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
 									}
 									cachedChanged = true;
 								} else if (activity.audioService.isPaused()) {
 									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
 									cachedChanged = true;
 								}
 							}
 						}
 					}
 				} else {
 					// Without the audio service only the cached flags are reconciled, and the play
 					// states are left alone.
 					int size = activity.playlist.size();
 					for (int i=0; i<size && !isCancelled(); i++) {
 						AudioItem audioItem = activity.playlist.getItem(i);
 						if (audioItem != null) {
 							String uri = audioItem.uri;
 							if (activity.audioCacheService.hasItem(uri)) {
 								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
 								if (cacheItem.cached) {
 									if (cacheAllowed && activity.isCacheFileValid(cacheItem.fileName)) {
 										continue;
 									}
 									activity.audioCacheService.setItemFlag(uri, false);
 								} else {
 									if (cacheItem.state != CacheState.DOWNLOADED) {
 										continue;
 									}
 									if (cacheAllowed && activity.isCacheFileValid(cacheItem.fileName)) {
 										activity.audioCacheService.setItemFlag(uri, true);
 									} else {
 										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
 									}
 								}
 								cachedChanged = true;
 							}
 						}
 					}
 				}
 			} else if (activity.playlist != null) {
 				AudioCacheService service = activity.audioCacheService;
 			}
 			// The Boolean result tells onPostExecute whether to redraw.
 			return cachedChanged;
 		}

 		@Override
 		protected void onPostExecute(Object result) {
 			boolean changed = (Boolean) result;
 			// A cancelled run leaves the list untouched.
 			if (!isCancelled() && changed && activity.recyclerView != null) {
 				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
 				if (adapter != null) {
 					adapter.notifyDataSetChanged();
 				}
 			}
 		}
    } 
}
