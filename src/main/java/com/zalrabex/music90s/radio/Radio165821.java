/*
 * Runs a radio playlist screen: it binds to the audio service, hands it the activity's playlist
 * and turns control taps, row clicks and context menu choices into intents for the audio or cache
 * service. The list is built from resource arrays or obtained from the playlist manager service,
 * whose load and expand broadcasts replace the playlist field and resync the service. While the
 * screen is started, local broadcasts from the audio service keep the title, time, seek bar and
 * play or pause buttons current; onStart binds and registers receivers and onStop undoes both.
 * Track info dialogs, ringtone permission steps and share text are built here as well.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * Acts as its own click, track-click and context-menu listener, so the adapter and control buttons
 * call straight back into these methods with a track index. Most state below is touched only on
 * the main thread; CacheSyncTask is the exception and reads playlist and service fields from a
 * worker thread.
 */
public class Radio165821 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {
	// Dialog ids
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a loader, in onPrepareDialog, and showTrackInfo
	 * later swaps that dialog for DIALOG_TRACK_INFO.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_CTX_SET_RINGTONE = 1;
	/**
	 * Context menu entries use these values as the group id and the track index as the item id;
	 * the three set-sound groups also serve as permission request codes, so
	 * onRequestPermissionsResult switches on the same constants.
	 */
	private static final int MENU_CTX_SET_NOTIFICATION = 2;
	private static final int MENU_CTX_SET_ALARM = 3;
	private static final int MENU_CTX_SHARE = 4;
	private static final int MENU_CTX_VIEW_INFO = 6;
	/**
	 * Both play groups fall into one case that calls playTrack with the item id as the index.
	 */
	private static final int MENU_CTX_PLAY = 14;
	private static final int MENU_CTX_PLAY_BUTTON = 15;
	private static final int MENU_CTX_PAUSE = 16;
	private static final int MENU_CTX_STOP = 17;
	private static final int MENU_CTX_CLEAR_CACHE = 18;
	private static final int MENU_CTX_DELETE_FILE = 19;

	// Ringtone types passed to the SetRingtoneService
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Sound types sent as the RINGTONE_TYPE extra; they differ from the menu groups, so
	 * MENU_CTX_SET_ALARM (3) must be mapped to TYPE_ALARM_SOUND (4), and getRingtoneTypeName
	 * throws for any value outside these three.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * stored ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the activity and a fixed style
	 * name.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Last base color other than -1 from onToolbarSwatchReady, painted onto the controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * with the instance state and compared with the no_track string before the title is cleared.
	 */
	private String statusText;

	// Services
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheServiceConnection; while it is null, the download and delete actions start
	 * the cache service with an intent instead of calling it, and CacheSyncTask skips validation.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so no result is delivered to a stopped screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	// Track info
	int trackInfoScrollY;
	/**
	 * Text shown by the info dialog, filled by showTrackInfo and saved and restored with the
	 * instance state so onPrepareDialog can redraw it after recreation without loading again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled in onSaveInstanceState, and a restored
	 * non-null value makes onCreate treat the start as a track info restore.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running loader task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTrackInfoLoader;
	/**
	 * Compared with a live stream's uri by isBadHtmlChanged; when they are equal the stream info
	 * task is skipped and empty info is shown. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager service must expand; it
	 * selects the manager path in onCreate and drives the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in every onCreate; while true, a later service connection or adapter setup
	 * plays track 0, but autoPlayTrack takes priority over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item kept from onCreateOptionsMenu, or null when the menu does not exist yet or the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved with the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
	 * fills the views only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list; on service connect it can be replaced by the service's own instance so
	 * index and state changes are seen by both sides.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingLoader cacheConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Looked up lazily and cached; the lookups happen again after onStop clears the title view.
	 */
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * -1 means no station chosen; onCreate then takes the default index, which both share actions
	 * use as a fallback name.
	 */
	int stationId = -1;

	/**
	 * Type holds a MENU_CTX_SET_* group and request code the track index for a ringtone flow in
	 * progress; -1 in both means none, and each finishing path resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingRequestCode = -1;

	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private PlayerType streamSource = PlayerType.STREAM;

	/**
	 * One toast object is reused so a new message replaces the text of the shown one instead of
	 * queuing another.
	 */
	private Toast toast = null;
	private int textColor = -536870913, accentColor = -536870913;

	/**
	 * bindRequestedFlag is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStart tests both so a bind in flight is not repeated, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false, bindRequestedFlag = false;

	// Context menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Current phase of the paused-time blink, flipped on each tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the main
	 * looper; showTrackInfo relies on this to show dialogs whatever thread calls it.
	 */
	private final Handler handler = new Handler();

	// For configuration change detection
	private int displayRotation = -1;

	// Auto-play request from notification - stored until service connects
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the bind completes, then replays
	 * any pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the later null checks on audioService
			// allow for the reference giving back nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// Restarts the paused-time blink, which a newly created screen would not otherwise
			// show.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same list: adopt the service's instance so both sides share the current
					// index and player state, and point the adapter at it.
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy so both share the same state
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service holds no list or an empty one, so it is given this activity's
					// list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launching intent wins over autoPlayPending; for
				// AutoPlayTrack 5, playTrack(5) runs once and both requests are cleared before
				// returning.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Without an explicit index, a pending auto-play starts at the first track.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Fills audioCacheService and cacheBound, which the context menu actions and
			// CacheSyncTask read.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Names the cache file to use and preloads this screen's own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio165821_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// Blinks the current time while paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view's visibility; stopTimeBlink forces it back to visible
			// so a stop never leaves the time hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seekbar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself one second later only while the service reports playing, so the chain
			// ends by itself on pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 is the service's no-position value: the seek bar is given -1, which a
					// progress bar clamps to its minimum, and the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio165821.this.progressUpdater, 1000L);
					return;
				}
				// Without a seek bar only the time text is updated, and the repost is made on the
				// time view instead.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(Radio165821.this.progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		// The localized screen title doubles as the analytics title.
		return getString(R.string.Radio165821_activity_title);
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
		// Delegates to the shared helper with this activity and a fixed style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//
	// Helper methods
	//
	private String buildNowPlayingText(AudioItem audioItem) { // Used by context menu and sharing
		String trackInfo = ""; // Blank is OK
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					} else {
						if (haveArtist) {
							title += artist;
							if (haveYear)
								title += ", " + year;
						} else {
							if (haveYear)
								title += year;
						}
					}
					title += ")";
				}

				// Append the item's address when it has one to share
				if (audioItem.isRemote()) {
					// The separator is added only when text precedes the uri.
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				trackInfo = title;
			} else {
				// If no track title exists, just use the address
				String uri = audioItem.uri;
				// Without a title the uri stands alone; with neither, the blank text is still
				// passed to listening_to.
				if (uri != null && uri.length() > 0)
					trackInfo = audioItem.uri;
			}
		}
		String nowPlayingText = getString(R.string.listening_to, trackInfo);
		return nowPlayingText;
	}

	//
	// Start a permissions request to set the ringtone, notification or alarm sound
	//
	private void startSetRingtoneFlow(int type, int id) {
		// Both values are stored before any prompt so the rationale dialog,
		// onRequestPermissionsResult and onActivityResult can finish or cancel the same request.
		pendingPermissionType = type;
		pendingRequestCode = id;
		// Runtime check for storage write access; the granted branch sets the sound at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission to access the file system has not been granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first, then request the permission
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes this one listener to both buttons, so
								// the button code decides between requesting and abandoning.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingRequestCode = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the menu group, which
										// onRequestPermissionsResult maps to a sound type.
										ActivityCompat.requestPermissions(Radio165821.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingRequestCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingRequestCode = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// We already have permission to access the file system - go ahead and set the ringtone
			switch (type) {
				// Menu groups are translated to sound types here, e.g. MENU_CTX_SET_NOTIFICATION
				// (2) becomes TYPE_NOTIFICATION_SOUND (2) and MENU_CTX_SET_ALARM (3) becomes
				// TYPE_ALARM_SOUND (4).
				case MENU_CTX_SET_RINGTONE:
					setRingtone(id, TYPE_RINGTONE);
					break;
				case MENU_CTX_SET_NOTIFICATION:
					setRingtone(id, TYPE_NOTIFICATION_SOUND);
					break;
				case MENU_CTX_SET_ALARM:
					setRingtone(id, TYPE_ALARM_SOUND);
					break;
				default:
					break;
			}
			// Cleared because the flow finished without waiting on any callback.
			pendingPermissionType = -1;
			pendingRequestCode = -1;
		}
	}

	//
	// Ask the user to allow modifying system settings
	//
	private void requestWriteSettingsPermission(int type, int id) {
		// Kept until onActivityResult, which reruns startSetRingtoneFlow with them if the user
		// granted the right.
		pendingPermissionType = type;
		pendingRequestCode = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingRequestCode = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The package data narrows the system settings screen to this app;
								// the outcome arrives in onActivityResult under
								// REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								Radio165821.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingRequestCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRequestCode = -1;
					}
				}
		);
	}

	//
	// Start a playlist manager load
	//
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved playlist file, passing maxAge in
		// milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
		// to PlaylistManagerReceiver.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.action.LOAD", null,
				this, Radio165821_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165821_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	//
	// Show track info dialog
	//
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// Pending fields are cleared at once, before the posted work, so a save during the gap
		// does not parcel an item whose info has already arrived.
		pendingTrackInfoLoader = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null and the empty() sentinel, compared by reference, both take the plain
					// branch that shows no stream status.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) { // Shoutcast track
						String shoutcast;
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// breaks, then the song, e.g. "My Station", a blank line, then "Some
						// Song".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? audioItem.title + newLine + newLine + trackInfo.getSongTitle() :
								audioItem.title;
						// The status reads offline when status is 0 and online otherwise, followed
						// by listener counts, peak, maximum and bitrate, one per line.
						shoutcast =
								getString(trackInfo.status !=
										                 0 ? R.string.metadata_status_online :
										                 R.string.metadata_status_offline) + newLine
										+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners) + newLine
										+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
										+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners) + newLine
										+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A fresh dialog starts scrolled to the top; onPrepareDialog posts this value
					// to the scroll view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isBadHtmlChanged(audioItem.uri);
				}
			});
	}

    /**
     * Static helpers give code outside this class body access to the private track info members of
     * a given instance.
     */
    static void showLiveTrackInfo(Radio165821 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Drops the loader reference without cancelling the task.
     */
    static void clearTrackInfoTask(Radio165821 radio) {
        radio.pendingTrackInfoLoader = null;
    }

    static void clearPendingTrackInfoItem(Radio165821 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio165821 radio) {
        radio.trackInfoScrollY = 0;
    }

	//
	// Set the current playback mode:
	// A) On the UI thread
	// B) On the service
	//
	private void setPlaybackMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		// The local list and the service's list can be the same object; both are set so the mode
		// holds either way.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist sp =
				audioService != null ? audioService.getPlaylist() : null;
		if (sp != null)
			sp.shuffleMode = shuffleMode;

		// Save
		SharedPreferences sharedPrefs = getPrefs();
		// Persisted under PLAYLIST_MODE with commit, which writes synchronously on the calling
		// thread.
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so its shuffle items change the mode without a toast.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	//
	// Set the repeat mode:
	// A) On the service
	// B) On the UI thread
	//
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service is updated through its setter and the local list through the field; the
		// service goes first.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				// Saved by name, e.g. ALL_TRACKS, so the stored text matches an enum constant.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	//
	// Utility method to show a dialog in one line of code
	//
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener onOKListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons report to onOKListener with their button code; back or touching outside
		// reaches only onCancelListener.
		new AlertDialog.Builder(this)
				.setMessage(confirmText)
				.setPositiveButton(android.R.string.ok, onOKListener)
				.setNegativeButton(android.R.string.cancel, onOKListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	//
	// Show the play button when stopped and the pause button while playing
	//
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service plays and its list is this one; in every other case
		// play is shown, so exactly one of the two is visible when both views exist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise asks the cache
	 * service for the full path and checks that the file exists.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null uri, so a live item without a uri goes straight to empty info.
	 */
	private boolean isBadHtmlChanged(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	//
	// Hand the given playlist to the audio service, keeping the current track if it is the same list
	//
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, carrying over the service's current track when the
		// service is playing an earlier copy of the same list. When the service plays a different
		// list it keeps it and nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the old local list, the index search is skipped
				// and only the player state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the item is searched in the new list, first as
					// an item, then by uri. A service at index 3 playing an item now at index 5
					// sets index 5.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// Try to find the current track in the new playlist
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							currentIndex = -1;
					}
					// An index not found (-1) leaves the new list's own current index untouched.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes over the service's playback state so the adapter shows the
				// matching indicator.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Blank text shows nothing; the reused toast is created lazily with empty text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	//
	// Color the player controls according to the toolbar theme
	//
	private void applyToolbarTheme(int color) {
		// -1 means derive the color from the toolbar theme; if no theme is set, the previous
		// textColor stays.
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.textColor = color;
			}
		} else
			this.textColor = color;
		// The accent defaults to the text color and is replaced by the themed accent when a
		// toolbar theme exists.
		accentColor = this.textColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
		// Buttons are tinted with SRC_IN so only their shape takes the color; the title and time
		// text get it directly.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.textColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(this.textColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	//
	// Start the SetRingtoneService for the given track
	//
	private void setRingtone(int index, int type) {
		// Checks in order: storage mounted, playlist present, index valid, not a live stream, and
		// telephony for ringtones; each failure shows a long toast and returns.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type is refused.
					if (!hasTelephony() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service gets the item, the playlist folder and the sound type; its
					// RINGTONE_SET or ERROR result comes back by local broadcast to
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

	private void setCurrentTime(String text) {
		// Looks the view up once and reuses it; calls before the controls exist do nothing.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	//
	// Start playing the given track of this playlist
	//
	private void playTrack(int index) {
		// The local index is set first so the list shows the chosen track even when no service is
		// bound.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and the service object
		// exists.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play intent goes to the service's own class with TRACK_INDEX, so the service
			// starts at that track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updateNowPlayingUi fetch the now-playing text again,
			// since it sets the title only when this view is null.
			trackTitleView = null;
			// Not bound yet: bind with the same intent and let onServiceConnected refresh the UI.
			if (!serviceBound) {
				bindRequestedFlag = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded before the view lookup so it survives even without a title view.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		// Alarm is tested first; the switch covers the other two and throws for any other value,
		// e.g. 3.
		if (type != TYPE_ALARM_SOUND) {
			switch (type) {
				case TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case TYPE_NOTIFICATION_SOUND:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	private static String getEventKey() {
		// Yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	//
	// Ask the playlist manager to expand the built-in playlist
	//
	private void expandPlaylist() {
		// Registers a template list with the manager (path, modes, owner class) and sends the
		// resource array ids for files, titles, descriptions and types; the manager is told to
		// save after expanding, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the
		// progress.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio165821_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio165821/radio_playlist_406541_432666_165821";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The template is passed through a static setter rather than inside the intent.
		Radio165821_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio165821_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio165821_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio165821_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio165821_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165821_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress now, or marks it for when the menu exists.
		showRefreshAction();
	}

	//
	// Fill the list view and handle a pending auto-play request
	//
	private void setupPlaylistAdapter() {
		// Nothing to do before onCreate has found the list view.
		if (recyclerView == null)
			return;
		// The first call creates the adapter; later calls swap the list into the existing one, so
		// row layout and listeners are set once.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio165821));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scrolls back to the position saved by saveListState.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on another list,
				// since && binds before ||; a service paused on this same list keeps its paused
				// track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				// The explicit index is consumed whether or not it played.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			// Reached only with both list and service present; without the service the requests
			// wait for onServiceConnected.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so values are shared with any code opening the same name; the
		// list position instead uses getPreferences, which is private to this activity.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	//
	// Get the current playback mode:
	// A) Ask to the Playlist attribute first
	// B) Ask to the audio service
	// C) Return SEQUENTIAL
	//
	private Playlist.ShuffleMode getPlaylistMode() {
		// Priority: the local list's mode, then the service's, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Defaults to the top row when nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	//
	// Save the list position and player state so they can be restored later
	//
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list, so 0 is stored.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// Player state and current index are saved only when a list exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopTimeBlink() {
		// Restores visibility so a blink stopped mid-phase does not leave the time hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Central gate: service present, local list present and the service's list isSameAs this
		// one; the audio broadcast receiver ignores messages otherwise.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 apps could write settings without a runtime grant, so true is returned
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager counts
		// as telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//
	// Show progress on the refresh action, or remember to do so once the menu exists
	//
	private void showRefreshAction() {
		// With the menu item present, progress is expanded now and the flag cleared; otherwise the
		// flag is set for onCreateOptionsMenu.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else
			startWhenReady = true;
		progressRunning = startWhenReady;
	}

	private void hideRefreshAction() {
		// Collapses progress if shown and cancels any deferred request.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	private void startTimeBlink() {
		if (timeBlinker != null)
			timeBlinker.start();
	}

	//
	// Refresh the title, time and buttons from the audio service
	//
	private void updateNowPlayingUi() {
		// Acts only when the service plays this list; an inactive service just resets the time to
		// 0:00.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				// The title is set only when the view is null, i.e. after playTrack or onStop
				// dropped it; the lookup in setTrackTitle caches it again.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps a single once-a-second update chain.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else
				setCurrentTime("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The list is handed over through the static setter and the SAVE action names the file;
		// PLAYLIST_SAVED needs no reply.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.action.SAVE", null,
				this, Radio165821_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165821_playlist.json");
		Radio165821_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Items use the action as group and the track index as item id, which
		// onContextItemSelected reads back; nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The info item is offered only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.add(MENU_CTX_VIEW_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone needs telephony as well as its flag; notification and alarm need only their
			// flags.
			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_CTX_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(MENU_CTX_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(MENU_CTX_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_CTX_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	//
	// onClick() - used when user clicks on the media player
	//
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands this list to the service first and resumes its current index, or 0 without a
		// list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to the service by action without checking which list it plays.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// If the service plays this list it moves tracks; otherwise only the local index moves
			// and rows are redrawn, with no playback.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	//
	// Handle context menu
	//
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// -1 means no track index, so the item is left to the base class.
		if (id == -1) // No item was selected
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case MENU_CTX_VIEW_INFO:
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// loader.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_CTX_SET_RINGTONE:
				// The write-settings grant is checked first, then storage permission; each flow
				// ends in setRingtone.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						startSetRingtoneFlow(MENU_CTX_SET_RINGTONE, id);
					else
						requestWriteSettingsPermission(MENU_CTX_SET_RINGTONE, id);
				}
				break;
			case MENU_CTX_SET_NOTIFICATION:
				if (notificationSoundEnabled) {
					if (canWriteSettings())
						startSetRingtoneFlow(MENU_CTX_SET_NOTIFICATION, id);
					else
						requestWriteSettingsPermission(MENU_CTX_SET_NOTIFICATION, id);
				}
				break;
			case MENU_CTX_SET_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						startSetRingtoneFlow(MENU_CTX_SET_ALARM, id);
					else
						requestWriteSettingsPermission(MENU_CTX_SET_ALARM, id);
				}
				break;
			case MENU_CTX_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Share text comes from the chosen row, not from the service.
							String nowPlayingText = buildNowPlayingText(audioItem);
							// If the shared text comes out empty, the station name for stationId is
							// used instead.
							if (nowPlayingText.length() == 0) {
								nowPlayingText =
										getString(R.string.listening_to,
												StationNames.getName(this, stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case MENU_CTX_PLAY:
			case MENU_CTX_PLAY_BUTTON:
				playTrack(id);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case MENU_CTX_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause acts only if this row is the service's current track in this list.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case MENU_CTX_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case MENU_CTX_CLEAR_CACHE:
				if (audioService != null && playlist != null) {
					// For the playing row, playback stops before the cache size is reset to 0;
					// other rows only get the size reset, which needs the cache service.
					boolean synced = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					boolean needToChange = false;
					if (synced) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(id), 0);
						needToChange = true;
					} else if (audioCacheService != null) { // Just change the cache info
						audioCacheService.setItemSize(playlist.getUri(id), 0);
						needToChange = true;
					}
					// Rows are redrawn only when some cache info changed.
					if (needToChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only downloadable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The service starts playing once the download is queued
						final int requestCode = IdGenerator.nextId();
						// Captured so the play intent can carry the list id.
						final Playlist playlist =
								this.playlist;

						final String title = audioItem.title;
						final Intent autoPlayIntent =
								new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
										AudioService.class);
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
									playlist.id);
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio165821_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
						}

						// Playlist load intent
						Intent playlistIntent = Radio165821_PlaylistManager.createLoadIntent(
								this, "Radio165821_playlist.json");
						// The nested pending intent lets the service reload the saved list before
						// playing the chosen track.
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(),
										playlistIntent, 0));

						// Fresh request codes keep these pending intents apart from earlier ones,
						// since the system matches pending intents by action, data, component and
						// request code but ignores extras.
						final PendingIntent intent = PendingIntent.getService(this, requestCode,
								autoPlayIntent, 0);
						if (intent != null) {
							// With the cache service bound it queues the download directly;
							// otherwise the cache service is started with DOWNLOAD, AUTOPLAY and
							// the play intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										intent);
							} else { // Start service
								Intent downloadIntent =
										new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
										intent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download File
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same fallback as above, but AUTOPLAY is false so nothing plays when the
						// file arrives.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else { // Start service
							Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case MENU_CTX_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Deleting falls back to starting the cache service with the DELETE
						// action.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else { // Start service
							Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, even when a guard skipped the action.
		return true; // i.e. item was selected
	}

	//
	// Handle activity results
	//
	@Override
	public void onActivityResult(int request, int result, Intent intent) {
		// A grant reruns the stored flow, which then checks storage permission; a refusal drops
		// it.
		if (request == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Got permission to modify settings
				if (pendingPermissionType != -1 && pendingRequestCode != -1)
					startSetRingtoneFlow(pendingPermissionType, pendingRequestCode);
			} else {
				// Didn't give permission
				pendingPermissionType = -1;
				pendingRequestCode = -1;
			}
		}
		// The base class sees every result after this screen's own handling.
		super.onActivityResult(request, result, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165821_activity_title);

		// Inflate the radio controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
		// and the button lookups below work only after this inflation.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Initialize button listeners
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The list view must exist in the content layout; it is used without a null check here.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Improve performance
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station id set earlier survives; otherwise the default index is used.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// Assign values from a saved session if we have them
		boolean restoringTrackInfo;
		// Restores dialog text, status and menu flags; restoringTrackInfo is true if the info
		// dialog was open or a load was pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start so recreation does not play again.
		if (intent != null && savedInstanceState == null) {
			// Check if we have been requested to auto-play a track on startup
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, expandability is decided from the track type and file arrays;
		// an expandable list is loaded from the saved file, any other one is built here from
		// resources.
		if (!Radio165821_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165821_track_types,
					R.array.Radio165821_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 while a track info dialog is being restored, otherwise one day.
				loadPlaylist(
						!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L); // 24 hours or 0
			} else {
				// Create the playlist from the built-in resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio165821/radio_playlist_406541_432666_165821";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio165821_track_files,
						R.array.Radio165821_track_titles, R.array.Radio165821_track_descriptions,
						R.array.Radio165821_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// A resource-built list is ready at once, so the adapter is filled here instead of
				// waiting for a broadcast.
				playlist = resourceBuilder.build();

				// Fill the list view
				setupPlaylistAdapter();
			}
		} else {
			// Manager busy: a fresh start recomputes the flags, a restored one keeps the saved
			// values, and an expansion in progress shows refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio165821_track_types, R.array.Radio165821_track_files);
			}
			if (Radio165821_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}

		// Volume controls will control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The current rotation is stored for configuration change checks.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Tints the controls from the theme once they are inflated; onToolbarSwatchReady tints
		// them again later.
		applyToolbarTheme(-1);
	}

	//
	// Handles creating the dialog
	//
	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog system calls this once per id and reuses the dialog until
		// removeDialog; onPrepareDialog fills it on each show.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag so a recreated activity does
								// not show the dialog again.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog interrupts the loader, drops the
								// pending item and removes the dialog so the next request builds a
								// new one.
								if (pendingTrackInfoLoader != null) {
									pendingTrackInfoLoader.cancel(true);
									pendingTrackInfoLoader = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		// Inflate the menu from the XML resource
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the toolbar when shareAsAction holds, otherwise removed.
		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Refresh is kept only when needRefreshAction holds; a deferred progress request is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	//
	// Called after the Ads in the resource layout were loaded
	//
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	//
	// Called just before the activity is destroyed
	//
	@Override
	public void onDestroy() {
		// The loader is cancelled and references dropped so no callback reaches a destroyed
		// activity.
		if (pendingTrackInfoLoader != null) {
			pendingTrackInfoLoader.cancel(true);
			pendingTrackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	//
	// Handle option item selections
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Only shows a toast and reports the item handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Shuffle modes
			case R.id.shuffle_mode_off:
				// Shuffle items change the mode silently and leave handled false, so the item also
				// reaches the base class.
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Repeat modes
			case R.id.repeat_mode_off:
				// Repeat items need a list; without one they fall through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
					handled = false;
				break;
			case R.id.refresh:
				// Save the list position so we can scroll to the same location later
				saveListState();
				// Saving the position first lets restoreListPosition scroll back after the
				// expanded list arrives.
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingTitle = "";
				// Share text priority: the service's now-playing text, blanked if it equals
				// no_track, plus the uri of a remote item; else the local current item; else the
				// station name.
				if (audioService != null && audioService.isActive()) {
					// Track title
					String title = audioService.getNowPlayingText();
					if (title == null || !(title.length() > 0) ||
							title.equals(getString(R.string.no_track)))
						title = "";
					else
						title = getString(R.string.listening_to, title);
					nowPlayingTitle = title;

					// Address of the current item
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingTitle.length() > 0)
							nowPlayingTitle += " ";
						nowPlayingTitle += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingTitle = buildNowPlayingText(audioItem);
				}
				// Empty text falls back to the station name for stationId.
				if (nowPlayingTitle.length() == 0) {
					nowPlayingTitle =
							StationNames.getName(this, stationId);
					nowPlayingTitle =
							getString(R.string.listening_to, nowPlayingTitle);
				}
				// Now publish the item
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				// The stop item sends the stop action whether or not the service plays this list.
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the base class.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so refresh and restart can return to the same row.
		saveListState();

		// Reset retained state
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text show only when its value is non-empty and are
		// hidden otherwise; views absent from the layout are skipped.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			// Title. If blank, use "This track has no title"
			TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
			// A blank title shows the track_has_no_title string.
			if (titleTextView != null)
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));

			// Set artist
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeader != null)
					artistHeader.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeader != null)
					artistHeader.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			// Set album
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null)
					albumHeader.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null)
					albumHeader.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}

			// Set year
			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null)
					yearHeader.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null)
					yearHeader.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}

			// Set shoutcast
			View shoutcastHeader =
					trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}

			// Set description
			View descriptionHeader =
					trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView sv =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						// The scroll is posted so it runs after the new text has been laid out.
						sv.post(new Runnable() {
							@Override
							public final void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses a loader by item kind: live streams use the stream info task unless the uri
			// matches lastBadHtml, assets read metadata from the bundled file, and other items
			// read metadata from their uri.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Shoutcast stream
					if (isBadHtmlChanged(audioItem.uri)) { // Only load site if changed
						pendingTrackInfoItem = audioItem;
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165821$15(this, audioItem));
						pendingTrackInfoLoader = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else // Use no HTML data
						showTrackInfo(audioItem, TrackInfo2.empty());
				} else {
					pendingTrackInfoItem = audioItem;
					if (audioItem.isAsset()) { // Read the metadata from the bundled asset
						MetadataLoader metadataLoader = new MetadataLoader(new Radio165821$16(this, audioItem));
						pendingTrackInfoLoader = metadataLoader;

						try {
							String path = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder, e.g. folder tracks
							// and uri a.mp3 give tracks/a.mp3.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// Unreadable asset: pending state is cleared and a callback is posted
							// instead of loading.
							e.printStackTrace();
							pendingTrackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Radio165821$17(this, audioItem));
						}
					} else {
						StreamInfoTask urlMetadataLoader = new StreamInfoTask(new Radio165821$16(this, audioItem));
						pendingTrackInfoLoader = urlMetadataLoader;
						urlMetadataLoader.execute(new String[] { audioItem.uri });
					}
				}
			} else { // Have no audio item - just close the progress dialog
				// No item to load, e.g. none survived restoration; a posted callback closes the
				// progress dialog.
				if (handler != null)
					handler.post(new Radio165821$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// Handle Permission Grant Results
	//
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// Request codes are the menu groups passed to requestPermissions; an empty result array
		// counts as a denial.
		switch (requestCode) {
			case MENU_CTX_SET_RINGTONE:
				// Uses the track index stored when the flow began.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission was granted
					setRingtone(pendingRequestCode, TYPE_RINGTONE);
				break;
			case MENU_CTX_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission was granted
					setRingtone(pendingRequestCode, TYPE_NOTIFICATION_SOUND);
				break;
			case MENU_CTX_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission was granted
					setRingtone(pendingRequestCode, TYPE_ALARM_SOUND);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every result, including codes passed to the base class.
		pendingPermissionType = -1;
		pendingRequestCode = -1;
	}

	//
	// Called after the Activity has been stopped; prior to it being started again
	//
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh the playlist depending on the playlist manager's state
		if (playlistExpandable) {
			// Only expandable lists refresh on restart.
			AdManager.refresh();

			PlaylistStatus status = Radio165821_PlaylistManager.getStatus(this);

			// EXPANDED re-expands from resources; SAVED reloads the file with a one-day max age;
			// other states leave the list alone.
			if (status == PlaylistStatus.EXPANDED) { // Re-expand
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the retain; onPause clears it again.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//
	// Save instance data so it can be recreated when the Activity resumes
	//
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is parcelled only while a load runs, so onCreate can tell a pending
		// load from none.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog shows;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read on every start.
		streamSource = PodcastPreferences.getPlayerType(this);

		// Start and bind to the audio service for this app
		if (!serviceBound && !bindRequestedFlag) {
			bindRequestedFlag = true; // Set now, since serviceBound is only set once the service connects
			// START bound with BIND_AUTO_CREATE creates the service if needed; the connection
			// callback does the rest.
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
					AudioService.class);

			// Pass player type
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver to listen for service status change messages
		if (audioReceiver == null) {
			// Receivers are registered once per start; onStop unregisters them and sets the fields
			// to null so the next onStart registers again.
			IntentFilter intentFilter = new IntentFilter(
					"com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		// Register for ringtone results
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Register the broadcast receiver to listen for playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Refresh activity UI
		updateNowPlayingUi();
	}

	//
	// Called when the Activity is no longer visible to the user
	//
	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when it came from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Radio165821_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens only after the connection arrived; both flags are cleared so onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequestedFlag = false;
		}

		// Unregister audio service receiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone service receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		// Stops the progress chain; views are dropped so the next start looks them up again.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		seekBar = null;

		// Collapses progress and clears any deferred request.
		hideRefreshAction();
	}

	//
	// Color the player controls according to the provided palette
	//
	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
		// -1 means no base color, so only the text tint is applied.
		if (baseColor != -1) {
			this.toolbarColor = baseColor;
			LinearLayout controlLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}

		// Passing the palette's text color skips the theme lookup in applyToolbarTheme.
		applyToolbarTheme(textColor);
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
			if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//
	// Receives the playlist manager's broadcasts
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's load, expand, save and error broadcasts; the first two replace
			// this activity's list with the manager's current one.
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no list or plays one the same as the
				// old local list; computed before the local list is replaced.
				boolean needToInvalidate = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Modes are read from the old list before it is swapped out.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist =
						Radio165821_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// Now set the main playlist to this new one so the reference can be maintained
					Radio165821.this.playlist = playlist;
					// Every load keeps the current repeat mode and sets shuffle from getPlaylistMode,
					// whatever the stored list held.
					Radio165821.this.playlist.repeatMode = repeatMode;
					Radio165821.this.playlist.shuffleMode = shuffleMode;
					// Syncs the service, refills the list, saves, and gives the new list to a
					// service that was on the old one.
					syncServicePlaylist(Radio165821.this.playlist);

					// Load detail into the audio list
					setupPlaylistAdapter();
					// Each successful load is written back to the saved file.
					savePlaylist();

					if (needToInvalidate) {
						audioService.setPlaylist(Radio165821.this.playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			} else if ("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so it is built again from the resources.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a load but without saving, since the manager was told to save
				// after expanding; progress is hidden in any case.
				boolean needToInvalidate = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Get the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist =
						Radio165821_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// Now set the main playlist to this new one so the reference can be maintained
					Radio165821.this.playlist = playlist;
					Radio165821.this.playlist.repeatMode = repeatMode;
					Radio165821.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio165821.this.playlist);

					// Load detail into the audio list
					setupPlaylistAdapter();

					if (needToInvalidate) {
						audioService.setPlaylist(Radio165821.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.zalrabex.music90s.radio.Radio165821.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, since valueOf throws for any
				// other text; only ERROR_EXPANDING hides the progress.
				String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	//
	// Class to handle messages sent from Cache service
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// Class to handle messages sent from audio service
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless the service plays this list, so playback from another
			// screen cannot change these controls. For STATE_CHANGED the STATE extra must name a
			// PlaybackState constant exactly, since valueOf throws otherwise, including for null.
			String action = intent.getAction();

			// Ignore messages about other playlists
			if (!isPlayingCurrentPlaylist())
				return;

			// Service status change
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state from the intent
				String stateStr =
						intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");

				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// Handle all possible states
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Preparing shows pause and resets time and seek bar to zero; the now-playing
					// text is fetched from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets progress and shows play; the title is blanked unless it
					// already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Clear the status text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes title, time and the progress chain through
					// updateNowPlayingUi.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused shows play and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the now-playing indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); // Update the now playing indicator
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar and the current time
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int pos =
							intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					// Just set the current time
					int pos =
							intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; non-empty text arriving while the service is
				// stopped becomes blank, unless the title already shows no_track. Stopped with
				// title Song and new text Song gives a blank title.
				if (newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						// The player is already stopped
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							newText = "";
					}
				}

				setTrackTitle(newText);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it.
				String errorMessage =
						intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//
	// Asynchronous task that brings the cache status of the list items up to date
	//
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * activity must be assigned before execute(). doInBackground reads the activity's fields from
		 * a worker thread and calls the cache service for each row.
		 */
		Radio165821 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a worker thread and reads the activity's fields directly; it needs both a
			// list and a bound cache service and returns whether any row's status changed.
			Playlist playlist = activity.playlist;
			boolean updateList = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Network and download rules are read once per run.
				boolean validNetworkConnection = NetworkState.isConnected();
				boolean noMobileData = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) { // Validate the currently playing status
					boolean audioServiceSameLength =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// counts as now playing.
					AudioItem audioServiceNowPlayingItem = audioServiceSameLength
							                                       ? activity.audioService.getCurrentItem()
							                                       : AudioItem.empty();
					// The loop checks isCancelled on each row so a cancel from onStop ends it
					// early.
					for (int i = 0, length = activity.playlist.size();
					     i < length && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean thisIsNowPlaying = audioItem.isSameAs(audioServiceNowPlayingItem);

							// Update status
							if (activity.audioCacheService.hasItem(fileName)) {
								// If a cache item exists, validate it
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(fileName);
								// A cached flag is kept only if there is a network connection and
								// the file exists; otherwise the flag is cleared.
								if (cacheItem.cached) {
									boolean isCached =
											validNetworkConnection && activity.isCachedFileExisting(cacheItem.fileName);

									if (!isCached) {
										// No longer exists - remove from cache
										activity.audioCacheService.setItemFlag(fileName, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure the file hasn't gone away since we last checked
									boolean isCached =
											validNetworkConnection && activity.isCachedFileExisting(cacheItem.fileName);

									// A DOWNLOADED item becomes cached when its file is found,
									// otherwise it goes back to NONE; either way the list is
									// redrawn.
									if (isCached)
										activity.audioCacheService.setItemFlag(fileName, true);
									else {
										// The file has gone away! clear DOWNLOADED status
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded when downloads are allowed; the
								// status tested is the one read before this pass changed anything.
								if (noMobileData
										&& status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)
										&& (!audioServiceSameLength || !thisIsNowPlaying)) {
									// Mark the item as stopped so that the items do not
									// all appear as playing
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}

							// The service's current row is set to STREAMING or PLAYING while it
							// plays, PAUSED while it pauses, and left as is otherwise.
							if (audioServiceSameLength && thisIsNowPlaying) {
								// The current track: update the status to playing, streaming or paused
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileName,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileName,
												CacheItem.CacheState.PLAYING);
									}
									updateList = true;
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else { // Just validate the download status, the audio service isn't bound yet
					// Without the service only the cached flag and download status are checked,
					// and any changed cache item marks the list for redraw.
					for (int i = 0, length = activity.playlist.size();
					     i < length && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							// Update status
							if (activity.audioCacheService.hasItem(fileName)) {
								// If a cache item exists, validate it
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.cached) {
									boolean isCached =
											validNetworkConnection && activity.isCachedFileExisting(cacheItem.fileName);
									// Still present: skip this row without marking a change.
									if (isCached)
										continue;
									// No longer exists - remove from cache
									activity.audioCacheService.setItemFlag(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									// Make sure the file hasn't gone away since we last checked
									boolean isCached =
											validNetworkConnection && activity.isCachedFileExisting(cacheItem.fileName);

									if (isCached)
										activity.audioCacheService.setItemFlag(fileName, true);
									else {
										// The file has gone away! clear DOWNLOADED status
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The boolean is boxed here and cast back in onPostExecute.
			return updateList;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			// Runs on the main thread and redraws the rows only when the task was not cancelled
			// and something changed.
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
