/*
 * Runs a radio station screen that lists the station's tracks in a RecyclerView and drives
 * playback through a bound AudioService, which it controls by sending action intents and follows
 * through local broadcasts. The playlist is built directly from resource arrays when they need no
 * expanding. Otherwise a separate playlist manager service loads, expands and saves it and reports
 * back through PlaylistManagerReceiver, handing the result over in a static slot. Shuffle, repeat
 * and the current track are written to the activity's playlist, to the service's copy and to
 * private preferences. Per-track context menus start ringtone setting, sharing, caching and a
 * track info dialog, with permission prompts chained through pendingPermissionRequest and
 * pendingPermissionItem. Call order matters: onStart binds the service and registers the
 * receivers, onStop saves the playlist, unbinds and unregisters, and onSaveInstanceState and
 * onCreate carry dialog and refresh state across recreation.
 */
package com.zalrabex.music90s.radio;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as the adapter's track click and
 * context menu listener, so every row action comes back into this class.
 */
public class Radio77467 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener	 {

	/**
	 * Starts at -1 and is replaced in onCreate by StationNames' default index; share actions use
	 * it to name the station when there is no track text to send.
	 */
	int stationId = -1;

	// RecyclerView context menu IDs
	static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * These values are menu group ids, not item ids: each contextMenu.add call passes the track
	 * position as the item id, and onContextItemSelected switches on getGroupId() to choose the
	 * action and reads the position back from getItemId().
	 */
	static final int CONTEXT_MENU_NOTIFICATION = 2;
	static final int CONTEXT_MENU_ALARM = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
	static final int CONTEXT_MENU_PLAY = 14;
	static final int CONTEXT_MENU_PLAY_AUDIO_PLAYER = 15;
	static final int CONTEXT_MENU_PLAYER_PAUSE = 16;
	static final int CONTEXT_MENU_PLAYER_STOP = 17;
	static final int CONTEXT_MENU_PLAYER_REMOVE_FROM_QUEUE = 18;
	static final int CONTEXT_MENU_CACHE_DOWNLOAD_AUDIO_PLAYER = 11;
	static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	static final int CONTEXT_MENU_CACHE_DELETE = 19;

	/**
	 * Ids for the managed showDialog flow: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every show, filling the info dialog or starting the fetch for the
	 * progress dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission;
	 * onActivityResult checks it before continuing to the storage permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The next three codes double as runtime permission request codes and as
	 * pendingPermissionRequest values, so onRequestPermissionsResult and
	 * ensureStoragePermissionAndSet can map them back to a ringtone, notification or alarm sound.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	private static boolean radioMode = true;
	/**
	 * One helper shared by every instance of this class; isParentReachable asks it whether a
	 * parent screen exists.
	 */
	private static AndromoActivity.ActivityHelper parentNavigation = new AndromoActivity.ActivityHelper();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most paths check it for
	 * null because the binding may not have completed yet.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected; onStop unbinds
	 * only when it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued; onStart binds only when this and serviceBound are both
	 * false, so a bind that has not yet connected is not requested twice.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background reconciliation never outlives the visible
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * True while the track info dialog is open; saved across recreation so onCreate can reopen it,
	 * and cleared by the dialog's OK button and cancel listener.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched, non-null only while a fetch is pending; it is
	 * saved as a parcelable so a rotation during the fetch restarts it.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri for which isNewHtml answers false, so the live-stream info path skips the
	 * network fetch for it and shows empty info; volatile so a write from any thread is seen by
	 * the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track resources must be expanded by the playlist manager; it decides between
	 * loading and building in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once the service and playlist are both ready; onCreate
	 * resets it to false, and onServiceConnected and refreshPlaylistView clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh that began before the options menu existed; onCreateOptionsMenu replays
	 * it through showRefreshAction once the menu item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept or removed; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means no permission flow in progress; together with pendingPermissionItem it carries the
	 * requested sound type and track position through dialogs, the system prompt and the settings
	 * screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Keys for onSaveInstanceState and the matching reads in onCreate; a key written in one must
	 * be read with the same constant in the other.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR ="TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Written to audioService.playerType and sent as EXTRA_PLAYER_TYPE on each play request so the
	 * service knows which kind of player issued it.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * Name of the private preferences file that stores the shuffle and repeat choices; each value
	 * is saved as an enum name().
	 */
	private static final String AUDIO_PREFERENCE_ACCESS_STRING = "com.zalrabex.music90s.radio.AudioActivity";
	private static final String AUDIO_PREFERENCE_REPEAT = "REPEAT_MODE";
	private static final String AUDIO_PREFERENCE_SHUFFLE = "PLAYLIST_MODE";

	/**
	 * File name passed to the playlist manager on load, save and expand so all three use the same
	 * stored playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Radio77467_playlist.json";
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

	/**
	 * Extras exchanged with AudioService: the track index and player type go out with play
	 * intents, and the state, position, now-playing text and error message arrive in its
	 * broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.zalrabex.music90s.radio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.zalrabex.music90s.radio.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.zalrabex.music90s.radio.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.zalrabex.music90s.radio.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE";

	/**
	 * Broadcast actions sent by AudioService; onStart registers AudioServiceReceiver for all five
	 * through LocalBroadcastManager.
	 */
	private static final String ACTION_STATE_CHANGED = "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.zalrabex.music90s.radio.broadcast.ERROR";

	/**
	 * Results from SetRingtoneService, registered in onStart for SetRingtoneReceiver.
	 */
	private static final String ACTION_RINGTONE_SET = "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.zalrabex.music90s.radio.SetRingtoneService.ERROR";

	/**
	 * Outcomes reported by the playlist manager; PlaylistManagerReceiver reacts to each, and
	 * PLAYLIST_NOT_LOADED triggers a full expand.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.ERROR";

	/**
	 * Name given to every playlist this activity builds, both the resource-built list and the
	 * empty list handed to the manager for expanding.
	 */
	private static final String RADIO_PLAYLIST_FILENAME_LATEST = "Radio77467/radio_playlist_406541_432666_77467";

	/**
	 * Mirror of the title text shown in the controls, kept by setTrackTitle; saved across
	 * recreation and compared with the no_track string to decide when to blank the title.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start, -1 for
	 * none; it is consumed once and then reset.
	 */
	private int autoPlayTrack = -1;
	private SeekBar seekBar;
	/**
	 * Refreshed from the podcast preferences at every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private PendingLoader cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint applied to the play, pause and stop icons and the title and time text by
	 * applyColorTheme; alternateColor below holds the accent derived from it.
	 */
	private int toolbarColorOverride = -1 ^ (1 << 29);
	private int alternateColor = -1 ^ (1 << 29);

	/**
	 * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; with these
	 * values the ringtone, notification and alarm entries are never added, while sharing is
	 * offered in both the context menu and the toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * On connect it syncs playlists with the service: it adopts the service's copy when both hold
	 * the same list, or hands the service this activity's list when the service has none; then it
	 * runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow cover the
			// case where get() yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// The controls are synced first so the title, time and play or pause button match
			// whatever the service was already doing before this screen bound.
			updatePlaybackUi();

			// Blink if we're paused
			if (audioService != null && isPlayingThisPlaylist())
			{
				// A paused session makes the time display blink so the pause is visible at a
				// glance.
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			// Playlist syncing needs both sides; if the playlist is still loading,
			// PlaylistManagerReceiver does this hand-off when it arrives.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist keeps it; only a null or empty one is
				// replaced by this activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy of this playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						// Taking the service's own instance keeps the current index and player
						// state shared, so later changes made here are seen by the service; the
						// adapter is rebound to the same object.
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service had nothing to play, so this activity's list becomes its
					// playlist; setAutoPlay(false) is applied here as at each other hand-off.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over the generic auto-play flag;
				// for example AutoPlayTrack=3 plays index 3, then both values are reset so the
				// play happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is dropped; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once the cache service is bound it is pointed at its data files and asked to preload
			// this station's cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77467_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// A disconnected cache service also invalidates any loader taken from it.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the time view between visible and invisible; two ticks make one blink, and
	 * the controller is started on pause and stopped on prepare, play and stop.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Because blinkState starts false, the first tick hides the time and the second
				// shows it again.
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Read and flipped only by the blink runnable above.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the thread that builds the activity, so posts from background callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second while it plays; it reposts itself only when
	 * isPlaying() is true, so a pause or stop ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Get and display current position
					int seekPosition = audioService.getPosition();
					// -1 from getPosition means no position is known, shown as 0:00; any other
					// value is formatted by TimeFormatter.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
	
					// Keep updating
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Get and display current position
					int seekPosition = audioService.getPosition();
					// Same position rule when there is no seek bar; only the time text is updated.
					if (seekPosition != -1)
						setCurrentTime(TimeFormatter.format(seekPosition));
					else
						setCurrentTime("0:00");
	
					// Keep updating
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);				
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share text as the title followed by whichever of artist, album and year exist in
	 * parentheses, then the uri for remote items, all wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of the three extras exists; for
				// example title Song with artist A and year 1995 but no album becomes Song (A,
				// 1995).
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items get their uri after a space, so the shared text lets the receiver
				// open the stream.
				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				// With no title the uri stands in; with neither, the text is empty.
				title = "";
				if (item.uri != null && item.uri.length() > 0)
					title = item.uri;
			}

			nowPlaying = title;
		}
		// The wrapper string is applied even for a null item, in which case the formatted argument
		// is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request first because the rationale dialog, the system prompt and
	 * onRequestPermissionsResult all read it later; if the permission is already granted the sound
	 * is set at once and the pending values are cleared.
	 */
	private void ensureStoragePermissionAndSet(int id, int position)
	{
		pendingPermissionRequest = id;
		pendingPermissionItem = position;

		// See if we have the WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show a message asking the user to accept the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// OK asks the system with the pending id as request code; Cancel
								// or any other button clears the pending request so a later result
								// cannot act on it.
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Radio77467.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Backing out of the dialog clears the request the same way the
								// Cancel button does.
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else
			{
				// Show the permissions dialog box without an explanatory message
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingPermissionRequest);
			}
		}
		else
		{
			// The permission has already been granted
			switch (pendingPermissionRequest)
			{
			// Granted already: the pending id picks the ringtone type handed to
			// setRingtoneFromTrack along with the remembered position.
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after the granted path so a later onActivityResult does not repeat it.
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; the answer arrives later as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the max age lets the manager decide whether the
	 * stored copy is still usable.
	 */
	private void loadPlaylist(long maxAgePreferenceMillisecs)
	{
		Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.LOAD",
				null, this, Radio77467_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePreferenceMillisecs);
		startService(loadIntent);	
	}

	/**
	 * Turns a fetched result into dialog fields and swaps the progress dialog for the info dialog;
	 * the task and pending item are cleared at once, so the progress dialog's cancel listener
	 * finds no task left to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			// The swap is posted to the handler so it runs on the UI thread even when the fetch
			// callback arrives on another thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastInfo = "";
					String nl = System.getProperty("line.separator");
					// A null result or the shared empty sentinel, compared by identity, gives only
					// the item title and no stream section.
					if (result == null || result == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else
					{
						// A non-empty song title is placed under the item title after two line
						// breaks, for example the station name, a blank line, then the song.
						String title = result.getSongTitle();
						if (title.length() > 0)
							title = item.title + nl + nl + result.getSongTitle();
						else
							title = item.title;
						trackInfoTitle = title;
						// A non-zero status reads as online; the lines below add current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ nl + getString(R.string.metadata_bitrate, result.bitrate);
					}
	
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Fields are set before showDialog because onPrepareDialog reads them while
					// preparing the dialog.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Package-level static entry points that let callback classes outside this type reach the
	 * private track info method and the fields of a given instance.
	 */
	static void showLiveTrackInfo(Radio77467 radio, AudioItem item, TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77467 radio)
	{
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77467 radio)
	{
		radio.gettingTrackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77467 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Private file shared by savePlaylistMode and setRepeatMode, separate from the per-activity
	 * file that holds the scroll position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(AUDIO_PREFERENCE_ACCESS_STRING, MODE_PRIVATE);
	}

	/**
	 * Writes the shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be the same object, then persists its name synchronously with commit(); the toast appears
	 * only for a non-empty message, so the menu paths that pass null stay silent.
	 */
	private void savePlaylistMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist trackList = null;
		if (audioService != null)
			trackList = audioService.getPlaylist();
		if (trackList != null)
			trackList.shuffleMode = shuffleMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(AUDIO_PREFERENCE_SHUFFLE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists; the stored preference is not read here.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode playlistMode = null;
		if (playlistMode == null)
		{
			// Before any playlist exists, for example during onCreate building from resources, the
			// service or the default decides.
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveScrollState, or to the top when nothing
	 * is saved.
	 */
	private void restoreScrollPosition()
	{
		// getPreferences is private to this activity and distinct from the audio preferences file.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}		
	}
	
	/**
	 * Saves the first fully visible row together with the playlist's player state and current
	 * index; nothing is written before the layout manager exists.
	 */
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// Layout manager
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid out list reports -1, stored as 0 so a restore scrolls to
			// the top.
			if (listIndex == -1) listIndex = 0;

			// Store the index and player state
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);					
					if (playlist != null)
					{
						// The player state is stored by enum name and the index as returned by
						// getCurrentIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * The pause button shows only when playback is running and the service holds this playlist; in
	 * any other case the play button shows, so another station's playback leaves this screen on
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The button views are looked up lazily because this can run before they are cached.
		if (!(playing && isPlayingThisPlaylist()))
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}			
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
		else
		{
			// Show the pause button
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets the control tint: -1 means derive the text colour from the toolbar theme, any other
	 * value is used directly, and the accent is then derived from that tint.
	 */
	private void applyColorTheme(int color)
	{
		// When the theme attribute is missing, toolbarColorOverride keeps its previous value.
		if (color == -1)
		{
			// Nav bar
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarColorOverride = color;
			}
		}
		else
			toolbarColorOverride = color;

		// Status bar
		alternateColor = toolbarColorOverride;
		// alternateColor falls back to the tint and is replaced by the themed accent when the
		// theme exists.
		int alternateThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (alternateThemeResId != 0)
		{
			alternateColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, alternateThemeResId),
					toolbarColorOverride);
		}

		// Icons are tinted with SRC_IN so only their shape keeps the colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColorOverride);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColorOverride);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the long-press menu for one row; an invalid position yields an empty menu, and each
	 * entry carries the position as its item id for onContextItemSelected.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Get the title
			AudioItem item = playlist.getItem(position);
			// Track info is offered only for an existing item; a null item gets a generic header
			// and no info entry.
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// Set as ringtone
			if (ringtoneEnabled && isPhoneAvailable())
				contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			// Set as notification sound
			if (notificationEnabled)
				contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			// Set as alarm sound
			if (alarmEnabled)
				contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			// Share
			if (shareEnabled)
				contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * startService or the manager would save a stale list.
	 */
	private void savePlaylist()
	{
		// Launch the playlist manager
		Intent saveIntend = new Intent("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.SAVE", null,
				this, Radio77467_PlaylistManager.class);

		saveIntend.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
		// Hands this activity's playlist object itself, not a copy made here.
		Radio77467_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntend);	
	}

	/**
	 * Starts a background expand: the manager receives an empty playlist with this screen's modes
	 * plus the resource array ids to fill it from, saves the result, and reports PLAYLIST_EXPANDED
	 * or an error.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio77467_PlaylistManager.class);
		// The builder only sets name, modes and owner; the tracks are added by the manager from
		// the resource arrays below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = RADIO_PLAYLIST_FILENAME_LATEST;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle follows the current mode while repeat is reset to OFF; PlaylistManagerReceiver
		// later restores the previous repeat mode onto the result.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist expandList = builder.build();
		Radio77467_PlaylistManager.setCurrentPlaylist(expandList);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77467_track_files);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77467_track_titles);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77467_track_descriptions);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77467_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
		// Asks the manager to write the expanded list to FILENAME_PLAYLIST so the next start can
		// load it instead of expanding again.
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);	
		// The spinner is hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
		showRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards, restores the scroll position, then performs a pending auto-play if the
	 * service is ready.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		// Creating the adapter once keeps this activity as its click and context menu listener
		// across playlist reloads.
		RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
		if (tempAdapter == null)
		{
			tempAdapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio77467);
			recyclerView.setAdapter(tempAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll position
		restoreScrollPosition();

		// If no track, autoplay
		if (playlist != null && audioService != null)
		{
			// Same precedence as in onServiceConnected: an explicit track first, otherwise the
			// first track when auto-play is pending.
			boolean override = false;
			int track = -1;
			if (autoPlayTrack >= 0)
			{
				track = autoPlayTrack;
				override = true;
			}
			else if (autoPlayPending)
			{
				track = 0;
				override = true;
			}
			if (override)
			{
				// Check if service already has the desired track
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is idle or paused on a different list; for
				// example a service already playing this station keeps playing, but the request
				// flags are still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrackAt(track);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
		}
	}

	/**
	 * One listener handles both buttons and switches on the which argument; the cancel listener
	 * covers the back key and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}

	/**
	 * Makes index current in the playlist, fetches the row's item through the adapter and, when
	 * both it and the service exist, hands over the playlist and sends a PLAY intent with that
	 * index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item;
		// The item comes from the adapter, so the list must be bound before a track can be played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);
		else
			item = null;
		if (item != null && audioService != null)
		{
			// The playlist is handed over before the intent so the service resolves the index
			// against this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);

			// Fire the service to start playing
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			int trackIndex = index;
			playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			// The cached title view is cleared after this, which makes updatePlaybackUi fetch the
			// new now-playing text from the service.
			startService(playIntent);

			// Set up audio UI
			trackTitleView = null;

			// Start playing
			if (serviceBound == false)
			{
				// Binding uses the same play intent; when already bound the controls are simply
				// resynced.
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Service already bound. Just make sure UI is in sync.
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared Toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created once with empty text and then only updated.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Mirrors savePlaylistMode for repeat: service, playlist and the stored enum name are updated
	 * together, and the toast shows only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null)
		{
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null)
			{
				editor.putString(AUDIO_PREFERENCE_REPEAT, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Builds the analytics event name, which evaluates to radio_event.
	 */
	private static String getEventName()
	{
		String eventName = "Radio".toLowerCase() + "_" + "event";
		return eventName;
	}

	@Override
	public final void onTrackClick(int pos)
	{	
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (pos < 0)
			return;
		playTrackAt(pos);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Turns a RingtoneManager type into its display name for error toasts; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three supported types.
	 */
	private String ringtoneTypeName(int type)
	{
		int typeNameId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound; 
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/**
	 * Finds and caches the time view on first use; before the controls exist the text is silently
	 * dropped.
	 */
	private void setCurrentTime(String positionText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null)
			currentTimeView.setText(positionText);
	}
	/**
	 * Validates in order: storage mounted, a playlist, a valid item, not a live stream, and a
	 * phone radio when the type is a ringtone; each failure shows a long toast, and success hands
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					// A live stream has no fixed file, so it cannot become a sound.
					if (item.type.isLiveStream() == false)
					{
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds pass on any device.
						if (isPhoneAvailable()
								|| type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent saveIntent = new Intent(this, SetRingtoneService.class);
							saveIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
							saveIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							saveIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(saveIntent);
						}
						else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * True only when both sides exist and the service holds a playlist the same as this
	 * activity's; many UI updates are skipped when this is false.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean same = audioService != null
				&& playlist != null
				? playlist.isSameAs(audioService.getPlaylist()) : false;
		return same;
	}
	
	private void setTrackTitle(String trackTitle)
	{
		// The field is updated even when the view is missing, so the text survives
		// onSaveInstanceState.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so the answer is always true.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API 23
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@SuppressLint("MissingPermission")
	private boolean isPhoneAvailable()
	{
		boolean available = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			// PHONE_TYPE_NONE means the device has no phone radio; when no TelephonyManager is
			// returned the phone is assumed available.
			int phoneType = telephonyManager.getPhoneType();
			available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return available;
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only or missing card counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;

		// See if external storage is mounted
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			mounted = true;

		return mounted;
	}

	/**
	 * Returning from the write-settings screen continues to the storage permission step with the
	 * remembered request, or clears it when the grant was not given; the superclass always
	 * receives the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set, since a dialog cancel may have cleared
				// them while the settings screen was open.
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
					ensureStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the menu item is not created yet, refreshInProgress records the request so
	 * onCreateOptionsMenu can show it later; once expanded the flag is cleared.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation does not
	 * show a stale spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Syncs the title, time and play or pause buttons with the service, but only when the service
	 * holds this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			// An active service reports a position; an inactive one just shows 0:00.
			if (audioService.isActive())
			{
				// We don't have the view until the service is bound so
				// it's safe to set it here.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Get and display current position
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setCurrentTime(TimeFormatter.format(seekPosition));
				else
					setCurrentTime("0:00");

				// Keep updating
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps a single pending updater, so repeated calls do
					// not speed up the one-second loop.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Set up audio UI
				setCurrentTime("0:00");	
			}

			// Show the playing/paused state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Handles the control buttons: play, pause and stop go to the service as intents, prev and
	 * next move the service only when it holds this playlist and otherwise move the local cursor,
	 * and the indicators toggle shuffle and repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			RecyclerView.Adapter adapter;
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					// Fire the service to start playing
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
					startService(playIntent);

					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);	
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);	
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					// Fire the service to prev
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);					
				}
				else if (playlist != null)
				{
					// Without service playback on this list only the local cursor moves, and the
					// list is redrawn to show the new current row.
					playlist.previous();
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();					
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					// Fire the service to next
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);					
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();					
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			// Shuffle toggles between the two modes; any mode other than SEQUENTIAL is treated as
			// on.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				{
					// Set shuffle on
					savePlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Set shuffle off
					savePlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// announced with a toast.
				RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
				switch (currentRepeatMode)
				{
				case OFF:
					// Set repeat one
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set repeat all
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Repeat off
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Dispatches a context menu choice using the group id as the action and the item id as the
	 * track position; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Unique position
		int position = item.getItemId();
		// An item id of -1 carries no track position, so it is passed to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);

		// Handle this spot type
		switch (item.getGroupId())
		{
		// The sound entries need two grants in sequence: write settings first, through the system
		// screen, then storage through the runtime prompt.
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneEnabled)
			{
				// Make sure we have the WRITE_SETTINGS permission
				if (canWriteSettings())
					ensureStoragePermissionAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				else
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION:
			if (notificationEnabled)
			{
				// Make sure we have the WRITE_SETTINGS permission
				if (canWriteSettings())
					ensureStoragePermissionAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
				else
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
			}
			break;
		case CONTEXT_MENU_ALARM:
			if (alarmEnabled)
			{
				// Make sure we have the WRITE_SETTINGS permission
				if (canWriteSettings())
					ensureStoragePermissionAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
				else
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
			}
			break;
		// Sends the selected track's now-playing text as plain text, falling back to the station
		// name when the text is empty.
		case CONTEXT_MENU_SHARE:
			// Share
			if (shareEnabled)
			{
				String message = "";

				// Share
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						message = buildNowPlayingText(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, StationNames.getName(this, stationId));

						// Create the intent
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);				

					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// Launch the intent
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// Only records the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog.
		case CONTEXT_MENU_TRACK_INFO:
			// Get info about this track
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;

		// Queues a download for downloadable non-live items, through the bound cache service when
		// available or otherwise through a start intent with auto-play off.
		case CONTEXT_MENU_CACHE_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
				{
					String uri = audioItem.uri;
					if (audioCacheService != null)
						audioCacheService.downloadFile(uri);	    														
					else
					{
						Intent downloadIntent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.FROM_URI", uri);	    										
						downloadIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		// Downloads the track and plays it afterwards: a PLAY intent for this position is wrapped
		// in a PendingIntent and handed to the cache service to fire when the download is ready.
		case CONTEXT_MENU_CACHE_DOWNLOAD_AUDIO_PLAYER:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
				{
					// A fresh id per call is used as the request code so separate downloads do not
					// share one PendingIntent.
					int serviceId = IdGenerator.nextId();
					Playlist tempList = playlist;
					String trackTitle = audioItem.title;

					// Prepare the player intent
					Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
					if (tempList != null)
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", tempList.id);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77467_PlaylistManager.getActionPrefix());
					if (trackTitle != null && trackTitle.isEmpty() == false)
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);

					// Create a pending intent for the playlist manager
					Intent loadIntent = Radio77467_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
					// A second pending intent lets the service reload this playlist from
					// FILENAME_PLAYLIST when it needs it.
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
		
					PendingIntent pendingIntent = PendingIntent.getService(
							this, serviceId, playIntent, 0);
					if (pendingIntent != null)
					{
						// With a bound cache service the download is requested directly; otherwise
						// the same request travels as a DOWNLOAD intent with auto-play on.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent autoDownloadIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							autoDownloadIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);	    										
							autoDownloadIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
							autoDownloadIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(autoDownloadIntent);
						}

						// Analytics
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						// Error
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Cancelling requires a bound cache service; without one the choice does nothing.
		case CONTEXT_MENU_CACHE_CANCEL:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					String uri = audioItem.uri;
					audioCacheService.cancelDownload(uri);
				}
			}
			break;

		// Stops only when this row is the current track of the playlist the service is playing, so
		// stopping another row has no effect.
		case CONTEXT_MENU_PLAYER_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) == true
					&& playlist.isCurrentIndex(position) == true)
			{
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);

				// Fire the service to stop
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Stops playback if the row is the service's current track, and sets the row's cached item
		// size to 0 through the cache service; the list is redrawn only when something changed.
		case CONTEXT_MENU_PLAYER_REMOVE_FROM_QUEUE:
			if (audioService != null && playlist != null)
			{
				boolean removed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) == true
						&& playlist.isCurrentIndex(position) == true)
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					removed = true;				
				}
				else if (audioCacheService != null)
				{
					// A row that is not playing changes only when the cache service is bound.
					audioCacheService.setItemSize(playlist.getUri(position), 0);
					removed = true;
				}

				if (removed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached file through the bound service or, if not bound, through a DELETE
		// intent.
		case CONTEXT_MENU_CACHE_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						Intent deleteIntent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		// Both play entries take the same path through playTrackAt.
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_PLAY_AUDIO_PLAYER:
			playTrackAt(position);

			// Analytics
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Like stop, pause acts only on the current track of the service's playlist.
		case CONTEXT_MENU_PLAYER_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) == true
					&& playlist.isCurrentIndex(position) == true)
			{
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);

				// Fire the service to pause
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);				
			}
			break;

		// Groups not listed here return the superclass's answer instead of true.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Remembers the request, then asks for confirmation before opening the system write-settings
	 * page for this package; the outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int id, int position)
	{
		// Launch the dialog to request permission
		pendingPermissionRequest = id;
		pendingPermissionItem = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Launch the intent to request write settings permission
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the settings page for this app rather than the
							// general list.
							permissionIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers all receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Layout
		setToolbarTitle(R.string.Radio77467_activity_title);

		// Controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			// If the stub produces no view it is hidden so the screen still lays out.
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Playback state
		if (playButton == null)
		{
			// Each control button reports to onClick through this activity.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Fixed size lets the RecyclerView skip relayout when adapter contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced when still unset.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// Restore, if needed, or load the current playlist
		boolean show = false;
		// Restores dialog and refresh state after recreation; the show flag notes that the info
		// dialog was open or a fetch was pending.
		if (savedInstanceState != null)
		{
			// Make sure the track info dialog reappears after screen rotation
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			show = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			// Track info that was being retrieved when the state was saved
			AudioItem restoredTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch pending at save time makes show true, which disables the age limit on the
			// playlist load below.
			gettingTrackInfoItem = restoredTrack;
			if (restoredTrack != null)
			{
				show = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Track title
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The saved title is put back at once so the controls are not blank while the service
			// rebinds.
			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh action
			boolean restoredRefresh = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			// Both refresh flags are replayed when the options menu is created.
			refreshInProgress = restoredRefresh;
			boolean restoredNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			needRefreshAction = restoredNeedRefreshAction;
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent playIntent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the requested auto-play.
		if (playIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
			playIntent.getBooleanExtra("fromNotification", false);
		}

		// Every creation starts with no generic auto-play request.
		autoPlayPending = false;

		// Does the playlist need to be expanded
		if (Radio77467_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// When the manager is idle the activity decides whether to load a saved expanded list
			// or build one from the resources now.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77467_track_types,
					R.array.Radio77467_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; no age limit while track info is shown or retrieved
				long maxAgePreferenceMillisecs = !showingTrackInfo && !show ?
						86400000L : 0L;
				// 86400000 ms is 24 hours, the age limit used when no info dialog is involved.
				loadPlaylist(maxAgePreferenceMillisecs);
			}
			else
			{
				// Make one from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built synchronously from the resource arrays, with
				// repeat off and this class name as owner.
				builder.name = RADIO_PLAYLIST_FILENAME_LATEST;
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Radio77467_track_files,
						R.array.Radio77467_track_titles,
						R.array.Radio77467_track_descriptions,
						R.array.Radio77467_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				// Built synchronously, so the list can be shown immediately instead of waiting for
				// a broadcast.
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes expandability and a restore
			// keeps the saved value; the manager's later broadcast delivers the playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77467_track_types,
						R.array.Radio77467_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is the playlist manager currently working on the playlist?
			if (Radio77467_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}	

		// Allow the media volume to be controlled while the playlist manager
		// is loading it in the background
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its layout; onDelayedAdLoad repeats this.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Only read when a display is returned.
		if (display != null)
			lastRotation = display.getRotation();

		// Toolbar color from the theme until onToolbarSwatchReady()
        applyColorTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio77467_activity_title);
	}

	/**
	 * Called when the toolbar colours are known: a dominant colour other than -1 paints the
	 * controls background, and the accent, which may be -1, is passed to applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor)
	{
		// Controls background
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// A -1 accent makes applyColorTheme fall back to the theme's colour.
		applyColorTheme(accentColor);
	}

	/**
	 * Creates each managed dialog once per id; later shows only rerun onPrepareDialog until
	 * removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater layoutInflater = LayoutInflater.from(Radio77467.this);
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Radio77467.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Clearing the flag on OK and on cancel keeps a closed dialog from being
					// reopened after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		// Indeterminate progress while the info fetch runs; cancelling it stops the fetch.
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(Radio77467.this);
			dialog = progressDialog;
			progressDialog.setMessage(Radio77467.this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Only when a task is running is it cancelled with interruption and the dialog
					// removed, so the next showDialog creates it afresh and starts a new fetch.
					if (trackInfoTask != null)
					{
						// Cancel the background task
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						// Remove this dialog
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * Inflates the options menu, pins the share action when enabled, and keeps or removes the
	 * refresh item according to needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// Refresh
		if (needRefreshAction)
		{
			// Keeping this item lets showRefreshAction and hideRefreshAction expand and collapse
			// it later.
			refreshMenuItem = menu.findItem(R.id.refresh);
	
			// Replays a refresh that started before this menu existed.
			if (refreshInProgress)
				showRefreshAction();
		}
		else
		{
			// A null item makes later show calls only record the request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding is handled in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar items; cases that set handled return true, and the rest fall through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Share text: the service's now-playing text and remote url while it is active, otherwise
		// the stopped playlist's current item, and the station name when both give nothing.
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isActive())
				{
					// Add now playing info
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					// Add now playing URL
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Add now playing text for stopped player
					String nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					// Used only when the playlist has a current index.
					text = nowPlaying;
				}

				String nowPlaying = text;
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the list returns to the same row when the
			// expanded playlist is rebound.
			saveScrollState();
			expandPlaylist();

			// Analytics
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// Set shuffle on
			savePlaylistMode(ShuffleMode.SHUFFLE, null);
			// handled stays false here, so the superclass also receives the shuffle items.
			break;
		case R.id.shuffle_mode_off:
			// Set shuffle off
			savePlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				// Set repeat off
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				// Set repeat one
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				// Set repeat all
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the list scroll state
		saveScrollState();

		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		configRetained = false;
	}

	/**
	 * Runs at each showDialog: fills the info dialog from the stored fields, or starts the fetch
	 * behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		View line;
		TextView tv;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The fields are applied only while the dialog is meant to be showing and its view
			// exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title falls back to the track_has_no_title string.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are hidden together when its value is
				// empty, so no empty heading is left; the same rule repeats for album, year,
				// stream status and description.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after layout, when the text height is
						// known and the saved offset can be reached.
						if (scrollView != null)
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				}
			}
			break;
		// Chooses how to fetch info: live streams use the stream status task unless the uri equals
		// lastBadHtml, bundled assets read file metadata, and other uris use the stream info task.
		case DIALOG_TRACK_INFO_PROGRESS:
			// A null item, for example after a restore with nothing pending, goes to the else
			// branch at the end.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				boolean silence = item.type.isLiveStream();
				if (silence)
				{
					// Show station metadata if any
					if (isNewHtml(item.uri))
					{
						// Each started task is stored in trackInfoTask so the progress dialog's
						// cancel and onDestroy can stop it.
						gettingTrackInfoItem = item;
						// The uri is passed to execute as the task's single parameter.
						StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Radio77467$15(this, item));
						trackInfoTask = streamInfoTask2;
						streamInfoTask2.execute(new String[] { item.uri	});
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
				else
				{
					gettingTrackInfoItem = item;
					// Asset tracks are opened from the APK with an AssetFileDescriptor rather than
					// over the network.
					boolean local = item.isAsset();
					if (local)
					{
						MetadataLoader metadataLoader = new MetadataLoader(new Radio77467$16(this, item));
						trackInfoTask = metadataLoader;
						try
						{
							String uri = item.uri;
							String audioFolderName = playlist != null ? playlist.folder : null;
							String fileName;
							// A non-empty folder is prefixed; for example folder audio and uri
							// a.mp3 open audio/a.mp3.
							if (audioFolderName != null && "".equals(audioFolderName) == false)
								fileName = audioFolderName + "/" + uri;
							else
								fileName = uri;
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch(IOException e)
						{
							// Couldn't find the file to get metadata
							e.printStackTrace();
							// A missing asset clears the pending state and shows the info already
							// known about the item instead of failing.
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							// Show the info we already have
							if (handler != null)
								handler.post(new Radio77467$17(this, item));
						}
					}
					else
					{
						// Other items are treated as remote and queried by uri.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77467$16(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// No item is pending, for example after a restore with nothing being fetched. The
				// progress dialog is removed, with a toast, on a later message rather than while it
				// is still being prepared.
				if (handler != null) handler.post(new Radio77467$18(this));
			} 
			break;
		}
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the request code back to the sound type and sets it only on a grant; the pending values
	 * are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
			// An empty results array means the request was interrupted, and it is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On return to the screen an expandable list is refreshed according to the manager's status:
	 * EXPANDED triggers a new expand, SAVED a load with a 24 hour age limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Does the playlist need to be expanded?
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio77467_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgePreferenceMillisecs = 86400000L;
				loadPlaylist(maxAgePreferenceMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch in progress, the dialog fields, the refresh flags, expandability and the
	 * title, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Save which track info is currently being got
		if (gettingTrackInfoItem != null)
		{
			// Only written when a fetch is pending, so onCreate reads null otherwise.
			bundle.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		bundle.putString(LAST_BAD_HTML, lastBadHtml);

		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live view only while the dialog is showing;
				// otherwise the key is left out and onCreate reads its default of 0.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Refresh action state
		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		// Together with the previous flag this lets the spinner reappear after rotation if a
		// refresh was running.
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		// Does the playlist need to be expanded
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Track title
		bundle.putString(STATUS_TEXT, statusText);
	}


	/**
	 * Binds to AudioService with a START intent and registers the three receivers; each receiver
	 * is created only if missing, so onStart does not register one twice, and onStop unregisters
	 * and nulls them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread each time the screen becomes visible.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Start and bind to the audio player service
		if (serviceBound == false && serviceBinding == false) {
			// The flag is set before bindService so a second onStart before the connection
			// completes does not bind again.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register intent receiver
		if (audioServiceReceiver == null)
		{
			// Set up the filter
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Receivers are local broadcasts only, so they receive nothing sent from other apps.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register set ringtone receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
			setRingtoneFilter.addAction(ACTION_RINGTONE_ERROR);
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}		

		// Register playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
			playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// If there is already a playlist, make sure the UI is showing the current
		// track
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist when it is expandable and the manager is not already saving or expanding,
	 * cancels the cache sync, unbinds from the service and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if needed
		if (playlistExpandable && Radio77467_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio player service
		if (serviceBound)
		{
			// Unbinding only when bound avoids an IllegalArgumentException for a connection that
			// was never made; both flags are reset so onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Reset these so views will be reinitialized if the activity restarts
		// and we need to re-enter the UI updater loop
		trackTitleView = null;
		// Cleared so the views are looked up again and the update loop restarts after onStart.
		seekBar = null;
		// Collapsing the spinner here pairs with the refresh state saved and replayed through
		// onCreateOptionsMenu.
		hideRefreshAction();
	}

	/**
	 * Supplies the layout that holds the controls stub and the list.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void setPlaylistInAudioService(Playlist newPlaylist)
	{
		// Hands the service the new list while keeping the service's current track, so reloading
		// the playlist does not jump playback to another row.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist the list is handed over as is.
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list does not match this activity's playlist, the new list is
				// accepted only if it is the same list; otherwise the service keeps its own list
				// and this method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is kept only while it still points at the item actually
					// playing.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Otherwise the playing item is found in the new list, first as an
							// item and then by uri; for example a service index of 4 whose item
							// moved to row 7 becomes 7.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state so the adapter shows the correct
				// row state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * This class is used to receive the broadcasts made by the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies service broadcasts to the controls; any broadcast is ignored when the service is
		 * not playing this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
				return;
			if (ACTION_STATE_CHANGED.equals(action))
			{
				// The state extra must hold an exact PlaybackState name for valueOf to map it.
				String playbackState = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (PlaybackState.valueOf(playbackState))
				{
				// Preparing shows the new title and the pause button, stops any blink and resets
				// the time to 0:00.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();

						// Makes no sense to have this updated if the button is not visible
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// Stopped resets the seek bar and time, shows the play button and stops the blink.
				case Stopped:
					// Progress bar
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();

						// Makes no sense to have this updated if the button is not visible
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no_track placeholder.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						setTrackTitle("");
					break;
				// Playing resyncs everything and restarts the position loop through
				// updatePlaybackUi.
				case Playing:

					// Set up audio UI
					updatePlaybackUi();

					// Show the pause button
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();

						// Makes no sense to have this updated if the button is not visible
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts the blink.
				case Paused:
					// Show the play button
					updatePlayPauseButtons(false);
					if (blinkTask != null)
					{
						blinkTask.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so the row icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (ACTION_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					// The broadcast position is applied directly without waiting for the
					// one-second poll.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Missing text shows the no_track placeholder.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// Text that arrives while the service is stopped is blanked unless the
						// title currently shows the placeholder, so a stopped player does not show
						// a stale track.
						if (audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false)
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (ACTION_TRACK_CHANGED.equals(action))
			{
			}
			else if (ACTION_ERROR.equals(action))
			{
				// Errors replace the title text.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action))
			{
			}
			else if (ACTION_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces this activity's
	 * playlist while keeping the repeat and shuffle modes, a missing saved list triggers a full
	 * expand, and an expand error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action))
			{
				// Get the current repeat and shuffle mode. The playlist might have changed
				// during playback, and we don't want to lose the repeat or shuffle state when
				// we reload the playlist.
				boolean playIfReady = false;
				// Computed before the playlist is replaced, because it compares the service's list
				// with the old one.
				if (audioService != null)
					playIfReady = audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist);
				// Repeat keeps the current playlist's mode on reload. Shuffle comes from getPlaylistMode(),
				// not from the loaded file.
				RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				// Read from the old playlist before it is swapped.
				ShuffleMode shuffleMode = getPlaylistMode();

				// The manager leaves its result in a static slot rather than in the broadcast.
				Playlist loadedPlaylist = Radio77467_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The loaded list adopts the previous modes so a reload does not reset them.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set the playlist in the service
					if (audioService != null)
						setPlaylistInAudioService(playlist);

					refreshPlaylistView();

					// Persist the playlist
					savePlaylist();

					// The service is given the new list directly when it had none or held the old
					// one, even if setPlaylistInAudioService returned early; playIfReady is only
					// true when audioService is set.
					if (playIfReady)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					// Refresh the UI
					updatePlaybackUi();

					// Blink if we're paused
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No usable saved list, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Get the current repeat and shuffle mode. The playlist might have changed
				// during playback, and we don't want to lose the repeat or shuffle state when
				// we reload the playlist.
				boolean playIfReady = false;
				// Same steps as the load case, except the expanded list is not saved from here,
				// since the expand request already asked the manager to save it.
				if (audioService != null)
					playIfReady = audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist);
				RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				ShuffleMode shuffleMode = getPlaylistMode();

				// Get the playlist from the manager
				Playlist loadedPlaylist = Radio77467_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set the playlist in the service
					if (audioService != null)
						setPlaylistInAudioService(playlist);

					refreshPlaylistView();

					if (playIfReady)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// The spinner is hidden even when no playlist was delivered.
				hideRefreshAction();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action))
			{
				
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action))
			{
				// Handle the error
				String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (status != null)
				{
					// Only ERROR_EXPANDING changes the UI here; other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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

	/**
	 * This class is used to receive the messages made by the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and a style name to the shared navigation helper.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Parent screens come from a resource array of class names.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	/**
	 * Reconciles cache entries with the playlist and the player on a background thread, returning
	 * whether any entry changed so onPostExecute can redraw; activity must be set before execute,
	 * since it is read without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio77467 activity;

		@Override
		protected final void onCancelled()
		{
		}		

		@Override
		protected final Object doInBackground(Object ...params)
		{
			boolean listChanged = false;
			// Nothing is done without a playlist and a bound cache service; the result is then
			// false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Which connectivity method: wifi or cellular?
				boolean wifiConnected = NetworkState.isConnected();
				boolean mobileConnected = NetworkState.isDownloadAllowed();
				
				// With a player available, playback state is reconciled as well; the else branch
				// only syncs file flags.
				if (activity.audioService != null)
				{
					// See which track is currently cached and is playing
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());					
					// When another playlist is playing, the empty item stands in for the current
					// item.
					AudioItem currentPlayerItem = playingCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
		
					// Sync the cache item states
					int count = activity.playlist.size();
					// Checks cancellation on each item so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
	
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean currentPlayerItemMatchesIndex = audioItem.isSameAs(currentPlayerItem);
			
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
	
								// Is the cache item downloaded? Make sure the file is on the system cache
								if (cacheItem.cached == false)
								{
									// The list UI needs to be updated
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										// A downloaded entry not yet flagged is flagged when
										// connected and its file exists; otherwise it falls back
										// to NONE, and the list changes either way.
										File cacheFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)) : null;
										if (wifiConnected && cacheFile != null && cacheFile.exists())
											activity.audioCacheService.setItemFlag(uri, true);
										else
											activity.audioCacheService.setItemStatus(uri, CacheState.NONE);		
										listChanged = true;
									}
								}
								else
								{
									File cacheFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)) : null;
									// An entry already flagged as cached loses the flag when its
									// file is gone or the connection flag is false.
									if (!(wifiConnected && cacheFile != null && cacheFile.exists()))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								}
		
								// Handle the playing state per the cache
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (mobileConnected && cacheState == CacheState.QUEUED)
								{
									// Should we begin downloading the track?
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
										activity.audioCacheService.downloadFile(audioItem.uri);
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// Entries still marked playing or streaming while the player
									// is elsewhere are reset to STOPPED.
									if (playingCurrentPlaylist == false || currentPlayerItemMatchesIndex == false)
									{
										// Update the state when the player is not active on this track
										activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
							
							// Update the currently-playing song
							if (playingCurrentPlaylist && currentPlayerItemMatchesIndex)
							{
								// The row the player is on mirrors its state: streaming or playing
								// while it plays, paused while it is paused, and unchanged
								// otherwise.
								CacheState cacheState = null;
								if (activity.audioService.isPlaying())
									cacheState = activity.audioService.isStreaming() ?
										CacheState.STREAMING : CacheState.PLAYING;
								else if (activity.audioService.isPaused())
									cacheState = CacheState.PAUSED;
								if (cacheState != null)
								{
									activity.audioCacheService.setItemStatus(uri, cacheState);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Sync the cache item states
					int count = activity.playlist.size();
					// Without a player only the cached flags are synced, by the same rules as
					// above.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
		
							String uri = audioItem.uri;
		
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
								
								if (cacheItem.cached == false)
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										File cacheFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)) : null;
										if (wifiConnected && cacheFile != null && cacheFile.exists())
											activity.audioCacheService.setItemFlag(uri, true);
										else
											activity.audioCacheService.setItemStatus(uri, CacheState.NONE);		
										listChanged = true;					
									}
						
								}
								else
								{
									File cacheFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)) : null;
									if (!(wifiConnected && cacheFile != null && cacheFile.exists()))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
	
			return listChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds.
			boolean listChanged = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && listChanged == true && activity.recyclerView != null)
			{
				// Update the list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

}
