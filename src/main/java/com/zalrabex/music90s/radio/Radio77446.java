/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for playback and an
 * AudioCacheService for downloads, mostly by starting those services with action intents. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio77446_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both and saves an expandable playlist. The playlist field is shared with the
 * service when isSameAs says they match, and AudioServiceReceiver turns playback broadcasts into
 * title, time, seek bar and play/pause updates. Ringtone requests pass through a write-settings
 * step and a storage-permission step, and track info is fetched behind a progress dialog whose
 * state survives recreation through the saved-instance bundle.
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

public class Radio77446 extends AndromoActivity
				implements View.OnClickListener,
					PlaylistAdapter.TrackClickListener,
					PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches on it to resume a pending ringtone request once the user returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Playlist file name handed to the playlist manager for load, save and expand, and also put
	 * into the pending load intent that travels with a play-from-cache request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio77446_playlist.json";

	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: one dialog displays
	 * the collected track info, the other is the progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes serve as pendingRequestCode and as the permission request code, so
	 * onRequestPermissionsResult can map them back: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
	 * 3 to TYPE_ALARM.
	 */
	private static final int CONTEXT_MENU_ITEM_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_SET_ALARM_SOUND = 3;

	private static boolean enabled = true;

	private int toolbarColor;
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and both share paths
	 * use it for the station-name fallback text.
	 */
	int stationId = -1;
	/**
	 * Together with pendingRingtoneType this holds a ringtone request across permission dialogs
	 * and activity results; -1 in both means nothing is pending, and each terminal branch resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the chosen track, the cookie from the context menu, not a
	 * RingtoneManager type; the type is derived later from pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only lasts until the
	 * activity first starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, even when no title view exists; it is saved and restored
	 * across recreation and compared with R.string.no_track when playback stops.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it may be null before
	 * binding completes, so nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with an
	 * explicit action intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	// Reference to the broadcast receiver.
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// The manager for local broadcasts.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a sync pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheServiceBound;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and queried by
	 * onPrepareDialog and onSaveInstanceState; it stays null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog: read live when state is saved, restored through a posted
	 * scrollTo, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Filled by fillTrackInfo and saved across recreation; onPrepareDialog hides the heading,
	 * divider line and text of any field that is null or empty.
	 */
	String trackInfoTitle,
				 trackInfoAlbum,
				 trackInfoArtist,
				 trackInfoYear,
				 trackInfoShoutcast,
				 trackInfoDescription;

	/**
	 * Item whose info is being fetched; saved as a parcelable so a recreated activity reopens the
	 * progress dialog for it, and cleared on cancel, failure or completion.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI compared by isDifferentFromLastHtml: a live stream whose URI equals it skips the network
	 * fetch and shows empty info instead. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager; it
	 * decides between loading and building in onCreate, and gates the reload in onRestart and the
	 * save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears it.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Found in onCreateOptionsMenu only while needRefreshAction is set; while it is null,
	 * showRefreshAction defers the progress display through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
	 * can start it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	static private AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * True while the info dialog should be visible; its OK and cancel handlers clear it, and
	 * onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;

	/**
	 * List shown by the adapter; it can be replaced by the service's own instance when both match,
	 * or by a playlist the manager loaded or expanded.
	 */
	private Playlist playlist;

	private PendingLoader cacheBinding;

	private SeekBar seekBar;
	private TextView timeCurrentView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * serviceBindingRequested stops onStart from binding a second time while a bind is still in
	 * flight; both flags are reset in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingRequested = false;

	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast  = null;

	/**
	 * Starting colors for the controls; applyThemeColors replaces them from the toolbar theme or
	 * the toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryTextColor = 0xdfffffff;

	/**
	 * All three start false, so onCreateTrackContextMenu leaves out the sound items and
	 * onContextItemSelected acts on those groups only when the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	private boolean blinkState = false;

	/**
	 * Bound to the thread that constructs the activity; it is used to post dialog changes so they
	 * run after the current dialog callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launch extra "AutoPlayTrack", or -1; it is played once the service and
	 * playlist are both ready, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connect: keep the service reference, refresh the controls, resume blinking for a
		// paused session, reconcile the two playlists, and then run any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the AudioService; get the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands out a reference whose get() can yield null, which is why the steps
			// below check audioService again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update UI
			updateProgressUi();

			// Coming back to a paused session of this list restarts the blinking time display,
			// which the Paused broadcast would otherwise have started.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// Enable blinking.
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			Playlist activePlaylist;

			if (playlist != null && audioService != null) {
				activePlaylist = audioService.getPlaylist();

				if (activePlaylist != null && activePlaylist.size() != 0) {
					// If the service already holds this list, the activity adopts the service's
					// instance so both share the current index and state. If the service list is
					// empty, the activity's list is handed over instead. A different non-empty
					// service list is left in place.
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						// Player type 3 is the same value this activity sends as the PLAYER_TYPE
						// extra on every start intent.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final RecyclerView listView = recyclerView;
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over autoPlayPending. For example,
				// AutoPlayTrack=4 calls playTrack(4) and then resets autoPlayTrack to -1, so
				// recreation does not replay it.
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
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service binds, its current file is set first and only then is this activity's
	 * own cache file preloaded.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the AudioCacheService; get the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			String currentFile = "audio_cache.dat";
			audioCacheService.setCurrentFile(currentFile);

			// Preload the cache.
			currentFile = "Radio77446_cache.dat";
			audioCacheService.preload(currentFile);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The binding holder is dropped along with the flag so a later bind starts from
			// scratch.
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Paused starts the timer, while
	 * Preparing, Playing and Stopped stop it and force the view visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
	 * for as long as the service reports playing. The chain ends by itself on the first tick after
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means none is known: the text shows "0:00", and the -1
					// given to the seek bar is clamped to 0 by ProgressBar.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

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

					// Without a seek bar, the time view carries the repost instead.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the literal, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * After returning from the write-settings screen, a granted permission continues the pending
	 * ringtone request at the storage-permission step; a refusal clears the pending request. Every
	 * result is then passed on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The menu group picks the action, and the item id is the playlist position that
	 * onCreateTrackContextMenu stored, called cookie here. An id of -1 and unknown groups go to
	 * super; every listed group returns true even when its feature flag blocks it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int cookie = item.getItemId();
		if (cookie == -1)
			return super.onContextItemSelected(item);

		Playlist playlist;
		switch (item.getGroupId()) {
		// Each sound group first needs write-settings permission; without it, the user is asked,
		// and the request resumes from onActivityResult.
		case 1: // Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(CONTEXT_MENU_ITEM_SET_RINGTONE, cookie);
				} else {
					requestSettingsPermission(CONTEXT_MENU_ITEM_SET_RINGTONE, cookie);
				}
			}
			break;

		case 2: // Notification Sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, cookie);
				} else {
					requestSettingsPermission(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, cookie);
				}
			}
			break;

		case 3: // Alarm Sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, cookie);
				} else {
					requestSettingsPermission(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, cookie);
				}
			}
			break;

		// Builds share text from the chosen track and falls back to the station name when the
		// built text is empty; a missing item or playlist shows a toast instead of starting the
		// chooser.
		case 4: // Share
			if (shareEnabled) {
				String text = "";
				Intent shareIntent = null;

				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(cookie);
					if (track != null) {
						text = buildNowPlayingText(track);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
						)
							.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);

				break;
			}
			break;

		// Stores the item and opens the progress dialog; onPrepareDialog for that dialog is what
		// actually starts the fetch.
		case 6: // Track Info
			if (this.playlist != null) {
				Playlist audioPlaylist = this.playlist;
				AudioItem audioItem = audioPlaylist.getItem(cookie);

				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Play from cache: a PLAY intent for AudioService carrying the track index, player type,
		// playlist id, manager prefix, title and a pending playlist-load intent is wrapped in a
		// PendingIntent and handed over with the download request. Live streams and
		// non-downloadable items are skipped.
		case 11: // Play from cache
			if (this.playlist != null) {
				playlist = this.playlist;
				AudioItem audioItem = playlist.getItem(cookie);

				if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.type.isLiveStream()) {
						// Request codes come from IdGenerator so each PendingIntent is distinct,
						// since Android reuses a PendingIntent when both the request code and the
						// intent match.
						int requestCode = IdGenerator.nextId();

						playlist = this.playlist;
						String title = audioItem.title;

						Intent intent = new Intent(
							"com.zalrabex.music90s.radio.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", cookie);
						intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

						if (playlist != null)
							intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);

						intent.putExtra(
							"com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77446_PlaylistManager.getActionPrefix()
						);

						if (title != null && !title.isEmpty())
							intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);

						// The nested load intent lets the playlist be reloaded from
						// PLAYLIST_FILENAME when the play intent fires.
						Intent loadIntent = Radio77446_PlaylistManager.createLoadIntent(
							this,
							PLAYLIST_FILENAME
						);
						intent.putExtra(
							"com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0)
						);

						PendingIntent playIntent = PendingIntent.getService(
							this,
							requestCode,
							intent,
							0
						);

						if (playIntent != null) {
							// If the cache service is bound, it is called directly; otherwise a
							// DOWNLOAD intent with autoplay set carries the same play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								intent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntent);

								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							)
								.show();
						}
					}
				}
			}
			break;

		// Download without playing: the same two routes as above, with autoplay false and no play
		// intent.
		case 12: // Cache
			if (this.playlist != null) {
				playlist = this.playlist;
				AudioItem audioItem = playlist.getItem(cookie);

				if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
			}
			break;

		// Cancelling has no intent fallback, so nothing happens while the cache service is
		// unbound.
		case 13: // Cancel download
			if (this.playlist != null && audioCacheService != null) {
				playlist = this.playlist;
				AudioItem audioItem = playlist.getItem(cookie);

				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

		// Both play groups go through playTrack, which moves the current index and starts the
		// service.
		case 14: // Play
		case 15: // Play from saved file or URI
			playTrack(cookie);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and Stop act only if this list is the service's and the row is its current track;
		// for example, pausing row 2 while row 5 plays does nothing.
		case 16: // Pause
			if (audioService != null && this.playlist != null
				&& this.playlist.isSameAs(audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(cookie)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			break;

		case 17: // Stop
			if (audioService != null && this.playlist != null
				&& this.playlist.isSameAs(audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(cookie)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			break;

		// Deleting the playing track stops playback first; in both branches the cache size for
		// that URI is set to 0, and the list is redrawn only if something changed.
		case 18: // Delete
			if (audioService != null && this.playlist != null) {
				boolean updated = false;

				if (this.playlist.isSameAs(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(cookie)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();

					// Remove it from the cache list.
					if (audioCacheService != null)
						audioCacheService.setItemSize(this.playlist.getUri(cookie), 0);

					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(this.playlist.getUri(cookie), 0);
					updated = true;
				}

				// Update the UI.
				if (updated) {
					final RecyclerView listView = recyclerView;
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Removes the cached file directly or through a DELETE intent when the cache service is
		// not bound.
		case 19: // Delete from cache
			if (this.playlist != null) {
				playlist = this.playlist;
				AudioItem audioItem = playlist.getItem(cookie);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
							"com.zalrabex.music90s.radio.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);

						startService(intent);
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
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called to create the context menu for the specified list item.
	 * 
	 * @param selectedMenu Menu which the context options are populated.
	 * @param position Position of the item clicked in the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu selectedMenu, int position) {
		// Group ids match the cases in onContextItemSelected, and the position becomes the item id
		// that comes back there as the cookie. Track Info is added only for a non-null item, and
		// Ringtone also needs a phone radio.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				selectedMenu.setHeaderTitle(audioItem.title);
				selectedMenu.add(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info
				);
			} else
				selectedMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService())
				selectedMenu.add(
					1,
					position,
					0,
					R.string.audio_context_menu_ringtone
				);

			if (notificationSoundEnabled)
				selectedMenu.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				);

			if (alarmSoundEnabled)
				selectedMenu.add(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
				);

			if (shareEnabled)
				selectedMenu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share
				);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio77446_activity_title);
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

	/**
	 * Reachability is decided by the shared static helper using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle presses of the music control buttons.
	 * 
	 * @param v the clicked view.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			boolean handled = false;

			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist. It is the only control that marks
			// the click as handled for analytics.
			if (id == R.id.play) {
				if (audioService != null) {
					handled = true;

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					intent.putExtra(
						"com.zalrabex.music90s.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, it moves to the previous track itself.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else {
					if (playlist != null) {
						Playlist playlist = this.playlist;
						playlist.previous();

						RecyclerView listView = recyclerView;
						RecyclerView.Adapter adapter = listView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				// Same split as Previous: the service advances its own list, or else the local
				// list advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else {
					if (playlist != null) {
						Playlist playlist = this.playlist;
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView listView = recyclerView;
						RecyclerView.Adapter adapter = listView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes and shows a toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
				// each step.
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
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}

			if (handled) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77446_activity_title);

		// Inflate and set up the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout replaces the stub; if inflation yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already cached and is wired to onClick; a missing
		// view stays null and is skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout is expected to contain R.id.recycler; the calls below would fail on null.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.stationId == -1)
			this.stationId = StationNames.getDefaultIndex(this);

		// This local flag also turns true when a fetch was pending, so the playlist load below
		// uses a max age of 0 in that case.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrackInfo = true;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Launch extras are read only on a fresh start, so rotating the screen does not replay the
		// auto-play track.
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already busy, the resource arrays decide: an expandable list is
		// loaded from file, and a fixed list is built directly from the arrays and shown. If the
		// manager is busy, a recreated activity only restores the refresh flag and waits for its
		// broadcast.
		if (!Radio77446_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio77446_track_types,
				R.array.Radio77446_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Gives the load a max age of 0 while track info is involved, and 86400000 ms (24
				// hours) otherwise.
				long delay = this.showingTrackInfo || showingTrackInfo ? 0
					: 86400000L;

				loadPlaylist(delay);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio77446/radio_playlist_406541_432666_77446";

				builder = builder.addTracks(
					this,
					R.array.Radio77446_track_files,
					R.array.Radio77446_track_titles,
					R.array.Radio77446_track_descriptions,
					R.array.Radio77446_track_types
				);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio77446_track_types,
					R.array.Radio77446_track_files
				);

				needRefreshAction = playlistExpandable;
			}

			// A recreated activity shows refresh progress again while an expansion is still
			// running.
			if (Radio77446_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Save the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated without a parent because the AlertDialog hosts it; onPrepareDialog fills it
			// on each showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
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
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and clears the pending item, then removes the dialog so
			// the next showDialog creates and prepares it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with an explicit icon, or removed from the
		// menu entirely.
		if (shareVisible) {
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

		// The refresh item is kept only for expandable playlists; if progress was requested before
		// the menu existed, it starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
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

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels the fetch and drops references; unbinding already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handle menu items.
	 * 
	 * @param item the MenuItem
	 * @return True if the menu item was processed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		Intent intent;
		String text;

		switch (item.getItemId()) {
		// Repeat items act only when a playlist exists; they pass a null message, so no toast
		// appears.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		// The shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();

			handled = true;
			break;

		// Saves the scroll position before asking the manager to expand, so refreshList can
		// restore it when PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.share:
			text = "";

			// Prefers the service's now-playing text unless it is the no_track placeholder,
			// appending the URI for remote items. For example, title T with remote URI U gives the
			// listening_to text for T, then " U".
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";

					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);

			handled = true;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row and the playlist state in the activity's preferences
		// on every pause.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs on every showDialog. The title falls back to a placeholder, and each other
			// field shows its heading, line and text only when it has content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;

					title = (trackInfoTitle == null || trackInfoTitle.length() == 0
						? getString(R.string.track_has_no_title)
						: trackInfoTitle);

					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
							R.id.scrollview
						);
						// Posted so the scroll happens after this method returns and the new text
						// is in place.
						if (scrollView != null)
							scrollView.post(new Runnable() { 
								@Override
								public final void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}

			break;

		// Preparing the progress dialog starts the fetch that fits the item. Live streams use
		// StreamInfoTask2, unless the URI equals lastBadHtml, in which case empty info is shown at
		// once. Other non-asset items use StreamInfoTask, and assets use MetadataLoader.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;

						Radio77446$15 listener = new Radio77446$15(
							this,
							audioItem
						);
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;

					Radio77446$16 listener = new Radio77446$16(
						this,
						audioItem
					);

					if (!audioItem.isAsset()) {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						final MetadataLoader metadataLoader = new MetadataLoader(listener);
						trackInfoTask = metadataLoader;

						AssetFileDescriptor afd;
						String filename = audioItem.uri;

						try {
							// Asset paths are prefixed with the playlist folder when there is one;
							// for example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								String fullPath = folder + "/" + filename;
								filename = fullPath;
							}
							afd = getAssets().openFd(filename);
							metadataLoader.execute(new AssetFileDescriptor[] {
								afd
							});
						} catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared before
							// Radio77446$17 is posted.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// The dialog switch is posted, so it runs after onPrepareDialog has
							// returned, not while this dialog is being prepared.
							if (handler != null) {
								handler.post(new Radio77446$17(this, audioItem));
							}
						}
					}
				}
			} else {
				// With no pending item, for example one cleared after a cancel, the progress
				// dialog is removed instead of being left waiting, and a toast reports it.
				if (handler != null) {
					handler.post(new Radio77446$18(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;

		handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * Override to deal with requests for access to resources.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		// The request code names the sound type, while pendingRingtoneType holds the track
		// position saved by checkPermissionAndSetRingtone. An empty or denied result simply ends
		// the request.
		switch (requestCode) {
		case CONTEXT_MENU_ITEM_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Each outcome, granted or not, ends the pending request.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, the manager's status picks the follow-up: EXPANDED re-runs the
		// expansion, and SAVED reloads from file with a max age of 86400000 ms.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio77446_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * Called by the framework before the activity is destroyed by a configuration change.
	 * 
	 * @return the data to retain
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones onCreate reads back.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// last stored value is left out of the bundle.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;

		// The START intent is bound with BIND_AUTO_CREATE, which creates the service if needed;
		// the requested flag stops a second bind before onServiceConnected runs.
		if (!serviceBound && !serviceBindingRequested) {
			serviceBindingRequested = true;

			intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

			// Bind to the AudioService.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is currently null, matching onStop, which
		// unregisters it and sets it back to null.
		if (audioServiceReceiver == null) {
			// Add the broadcast receiver
			IntentFilter audioFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			// Adding the default category to each filter lets broadcasts that carry that category
			// still match.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null) {
			// Add the broadcast receiver
			IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			// Add the broadcast receiver
			IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// Update UI
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio77446_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed bind and resets both flags so the next onStart binds
		// again.
		if (serviceBound) {
			// Detach our existing connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingRequested = false;
		}

		if (audioServiceReceiver != null) {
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

		// Dropping the cached views forces fresh lookups later; a null trackTitleView also makes
		// updateProgressUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int titleTextColor) {
		// -1 means no swatch color; otherwise the controls panel takes the toolbar color.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;

			// Update the music control panel.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the activity's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A series of operations to apply the theme colors to the displayed UI.
	 * 
	 * @param textColor The default text color, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int textColor) {
		ImageView imageView;

		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		secondaryTextColor = this.textColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Moves the local current index first, then starts the service at that position. Nothing is
	 * sent when the adapter has no item there or the service is not bound yet.
	 */
	private void playTrack(int position) {
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null) {
			Playlist playlist = this.playlist;
			playlist.setCurrentIndex(position);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the title view makes the next updateProgressUi rewrite the title.
			trackTitleView = null;

			// Bind it, in case it's not yet bound.
			if (!serviceBound) {
				// If the service is not bound yet, it binds with the same play intent, and
				// onServiceConnected refreshes the controls; otherwise they are refreshed right
				// away.
				serviceBindingRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateProgressUi();
		}
	}

	/**
	 * Returns a string describing the category of ringtone or sound.
	 * 
	 * @param type The type, as defined in RingtoneManager.
	 * @return The description, e.g. "ringtone."
	 */
	private String getRingtoneTypeName(int type) {
		int id;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		return false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio77446_PlaylistManager.class
		);

		// The builder gets no tracks here; it is published as the manager's current playlist, and
		// the resource ids in the extras tell the manager what to fill it with. Saving after
		// expanding is requested.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Radio77446/radio_playlist_406541_432666_77446";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		builder.ownerClassName = getClass().getName();

		Radio77446_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77446_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77446_track_titles);
		intent.putExtra(
			"com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio77446_track_descriptions
		);
		intent.putExtra(
			"com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio77446_track_types
		);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshAction();
	}

	private void refreshList() {
		final RecyclerView listView = recyclerView;

		if (listView == null)
			return;

		RecyclerView.Adapter adapter = listView.getAdapter();
		PlaylistAdapter playlistAdapter;

		// The adapter is created once; later calls only swap its playlist, and then the saved
		// scroll position is restored.
		if (adapter == null) {
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				this.playlist,
				R.layout.audio_list_row_radio77446
			);
			listView.setAdapter(adapter);
		} else {
			playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(this.playlist);
		}

		restoreListPosition();

		// Auto-play runs only if the service is stopped, or paused on a different list. For
		// example, with the service paused on this same list, autoPlayTrack is discarded without
		// playing.
		if (playlist != null && audioService != null) {
			boolean sameList;

			if (autoPlayTrack >= 0) {
				sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns here and leaves the flags untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A private preferences file that stores the shuffle and repeat modes by name.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode comes from the playlist first, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the mode to both the activity's and the service's lists and commits its name under
	 * PLAYLIST_MODE. A toast appears only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistMode: the service, the playlist and the REPEAT_MODE preference
	 * all receive the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
			"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.action.LOAD",
			null,
			this,
			Radio77446_PlaylistManager.class
		);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE
		);

		// True when no TelephonyManager is available; a device reporting PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

		if (sharedPreferences != null) {
			// Defaults to row 0 when no position was ever saved.
			int first = sharedPreferences.getInt("listIndex", 0);

			// Restore the list position.
			if (layoutManager != null)
				layoutManager.scrollToPosition(first);
		}
	}

	private void saveListPosition() {
		LinearLayoutManager layoutManager = this.layoutManager;

		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first == -1)
				first = 0;

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", first);

					if (playlist != null) {
						// The player state name and current index are stored along with the scroll
						// row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks only that the service holds this same list by isSameAs, not that it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = (
			audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist())
		);

		return playingCurrentPlaylist;
	}

	/**
	 * Records the request before any dialog so the asynchronous callbacks can finish it. Without
	 * storage permission, it asks, with a rationale dialog first if the system suggests one; with
	 * the permission, it sets the sound at once and clears the request.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				)) {

				// Show an explanation to the user; after the user sees it,
				// the permission is requested again.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								ActivityCompat.requestPermissions(
									Radio77446.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked
								// Clear since this is the terminal case.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							default:
								// Clear since this is the terminal case.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							// This is needed if the dialog is closed via
							// the BACK icon.

							// Clear since this is the terminal case.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);

				// If granted, onRequestPermissionsResult calls
				// setRingtone. Otherwise, we clear the request codes.

				// Don't clear the requests since we are waiting for
				// the callback.
			}
		} else {
			// We already have permission.
			switch (requestCode) {
			case CONTEXT_MENU_ITEM_SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The task is finished, so clear this from here.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone radio for ringtones. Only then does SetRingtoneService get the item, folder and
	 * type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				Playlist playlist = this.playlist;
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// We don't allow streams to be set as the ringtone.
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)
							),
							Toast.LENGTH_LONG
						)
							.show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						)
							.show();
					} else {
						// Asynchronously complete the ringtone operation.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra(
							"com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder
						);
						intent.putExtra(
							"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType
						);

						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			)
				.show();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play or pause is visible; pause is shown only while playing this same
		// list.
		boolean show = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.action.SAVE",
			null,
			this,
			Radio77446_PlaylistManager.class
		);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist is published to the manager before the SAVE intent is started.
		Radio77446_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when no title view exists, so the text survives a state
		// save.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener dialogClickListener,
		DialogInterface.OnCancelListener dialogCancelListener
	) {
		// Set up the builder and show the dialog.
		final Dialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogClickListener)
			.setNegativeButton(android.R.string.cancel, dialogClickListener)
			.setOnCancelListener(dialogCancelListener)
			.create();
		dialog.show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and then reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	static void showLiveTrackInfo(Radio77446 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77446 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77446 radio) {
		radio.pendingTrackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77446 radio) {
		radio.trackInfoScrollY = 0;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Task and item are cleared at once, while the dialog switch is posted so it runs after
		// the caller returns. The posted steps remove the progress dialog, fill the fields and
		// reset the scroll before showing the info dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and the stream metadata, if any.
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;

		// TrackInfo2.empty() is compared by reference, so only that exact instance counts as no
		// metadata.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// With a song title, the item title, two line separators and the song title are
			// joined.
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + info.getSongTitle()
				: item.title;

			shoutcast = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// At this point this.playlist is already newPlaylist in both callers. If the
				// service list differs from it but isSameAs it, the service's current track is
				// located in the new list, first by item and then by URI.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();

					// For example, a playing item at index 3 whose URI now sits at index 5 moves
					// the new list's index to 5. A track that cannot be found leaves the index
					// unchanged.
					if (currentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Formats "title (album, year, artist)", leaving out empty parts; for example, "Song" with
	 * album A and artist B gives "Song (A, B)". Remote items append " uri", an untitled item uses
	 * its URI, and the result is always wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// Create a comma-separated concatenation of album, year, and shoutcast info.
				String album, year, shoutcast;
				boolean hasAlbum, hasYear, hasShoutcast;

				album = item.album;
				year = item.year;
				shoutcast = item.artist;

				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (hasAlbum || hasYear || hasShoutcast) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
						if (hasShoutcast) {
							title += ", ";
							title += shoutcast;
						}
					} else {
						if (hasYear) {
							title += year;
							if (hasShoutcast) {
								title += ", ";
								title += shoutcast;
							}
						} else {
							if (hasShoutcast) {
								title += shoutcast;
							}
						}
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Saves the request and asks for confirmation; OK opens the write-settings screen for this
	 * package, with the result arriving in onActivityResult under
	 * REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestSettingsPermission(int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = position;

		// Ask the user to allow modifying the system settings.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS
						);
						intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));

						startActivityForResult(
							intent,
							REQUEST_WRITE_SETTINGS_PERMISSION
						);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						// Clear since this is the terminal case.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					default:
						// Clear since this is the terminal case.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					// This is needed if the dialog is closed via
					// the BACK icon.

					// Clear since this is the terminal case.
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so it returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isDifferentFromLastHtml(String audioFile) {
		boolean different = false;

		// A null file returns false, as does a URI equal to lastBadHtml.
		if (audioFile != null && !audioFile.equals(lastBadHtml))
			different = true;
		return different;
	}

	// Shows the refresh progress on the refresh menu item, or defers it until the menu is ready.
	private void showRefreshAction() {
		// Expanding the action view shows the progress; without a menu item, the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Hides the refresh progress.
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the track title, time display and play/pause buttons from the audio service.
	 */
	private void updateProgressUi() {
		// Does nothing unless the service plays this list. The title is rewritten only when no
		// title view is cached.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
	
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else
					setTimeText("0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single progressUpdater chain running.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Walks the playlist in the background, reconciling each cached item's flags with the files on
	 * disk and with the service's current track. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio77446 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean itemsModified = false;

			// With no playlist or no cache service there is nothing to check, so it returns false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return itemsModified;
			}

			boolean networkAllowed = NetworkState.isConnected();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();

			// If the cache files still exist, mark those items as cached.
			if (activity.audioService != null) {
				Playlist playingPlaylist = activity.audioService.getPlaylist();
				boolean isCurrentPlaylist = activity.playlist.isSameAs(playingPlaylist);

				AudioItem currentAudioItem = isCurrentPlaylist
					? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = activity.playlist.size();

				for (int position = 0;
					position < itemCount && !isCancelled();
					position++) {

					AudioItem audioItem = activity.playlist.getItem(position);

					if (audioItem == null)
						continue;

					String filename = audioItem.uri;
					boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

					// Check to see whether the file is in the cache.
					if (activity.audioCacheService.hasItem(filename)) {
						// Check the file's existence and change the icon if needed.
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

						// A file counts as saved only when the network check passes and the file
						// exists; a cached item that is not saved loses its cached flag.
						if (cacheItem.cached) {
							boolean saved = false;

							if (networkAllowed && activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0) {
								String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(filePath);

								if (file.exists())
									saved = true;
							}

							if (!saved) {
								activity.audioCacheService.setItemFlag(filename, false);
								itemsModified = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean saved = false;

							if (networkAllowed && activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0) {
								String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(filePath);

								if (file.exists())
									saved = true;
							}

							if (saved) {
								activity.audioCacheService.setItemFlag(filename, true);
							} else {
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							}

							itemsModified = true;
						}

						CacheItem.CacheState status = cacheItem.state;

						// Queued items start downloading only when downloads are allowed. Leftover
						// PLAYING or STREAMING states on items other than the current one become
						// STOPPED.
						if (downloadAllowed
							&& status == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream())
									activity.audioCacheService.downloadFile(audioItem.uri);
							}
						} else if (status == CacheItem.CacheState.PLAYING
							|| status == CacheItem.CacheState.STREAMING) {
							// Don't update if this is the item being played.
							if (isCurrentPlaylist && isCurrentItem)
								;
							else {
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								itemsModified = true;
							}
						}
					}

					// The current item's status follows the service: STREAMING or PLAYING while
					// playing, and PAUSED while paused.
					if (isCurrentPlaylist && isCurrentItem) {
						AudioCacheService audioCacheService;

						if (activity.audioService.isPlaying()) {
							audioCacheService = activity.audioCacheService;

							if (activity.audioService.isStreaming()) {
								audioCacheService.setItemStatus(
									filename,
									CacheItem.CacheState.STREAMING
								);
							} else {
								audioCacheService.setItemStatus(
									filename,
									CacheItem.CacheState.PLAYING
								);
							}

							itemsModified = true;
						} else if (activity.audioService.isPaused()) {
							audioCacheService = activity.audioCacheService;

							audioCacheService.setItemStatus(
								filename,
								CacheItem.CacheState.PAUSED
							);

							itemsModified = true;
						}
					}
				}
			} else {
				// Without a service, only the cached and DOWNLOADED checks run; the playback
				// statuses are left as they are.
				int itemCount = activity.playlist.size();

				for (int position = 0;
					position < itemCount && !isCancelled();
					position++) {

					AudioItem audioItem = activity.playlist.getItem(position);

					if (audioItem == null)
						continue;

					String filename = audioItem.uri;

					// Check to see whether the file is in the cache.
					if (activity.audioCacheService.hasItem(filename)) {
						// Check the file's existence and change the icon if needed.
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

						if (cacheItem.cached) {
							boolean saved = false;

							if (networkAllowed && activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0) {
								String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(filePath);

								if (file.exists())
									saved = true;
							}

							if (saved) {
								continue;
							}

							activity.audioCacheService.setItemFlag(filename, false);
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean saved = false;

							if (networkAllowed && activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0) {
								String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(filePath);

								if (file.exists())
									saved = true;
							}

							if (saved) {
								activity.audioCacheService.setItemFlag(filename, true);
							} else {
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							}

							itemsModified = true;
						} else {
							continue;
						}

						itemsModified = true;
					}
				}
			}

			return itemsModified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list untouched; otherwise the rows are redrawn only if
			// some item changed.
			if (!isCancelled()) {
				Boolean itemsModified = (Boolean) result;

				if (itemsModified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter;
					final RecyclerView listView = activity.recyclerView;

					adapter = listView.getAdapter();
					if (adapter != null)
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's list.
			if (!isPlayingCurrentPlaylist())
				return;

			String text;

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a constant name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}

					// Show the pause button.
					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;

				case Playing:
					// Start the seekbar.
					updateProgressUi();

					// Show the pause button.
					updatePlayPauseButtons(true);

					// Enable the visibility of the time display.
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// Show the play button.
					updatePlayPauseButtons(false);

					// Blink the time display.
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");

					// Show the play button.
					updatePlayPauseButtons(false);

					// Ensure the time display is on.
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Stopping clears the title unless it already shows the no_track placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}

				// Update the list status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra falls back to 0 and displays as the formatted
					// zero time.
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; a stopped service that still shows
				// a real title gets blank text instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if ("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist;
				// The modes and the service-match test are captured before the playlist field is
				// replaced, so they describe the old list.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				isCurrentPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				Playlist loadedPlaylist = Radio77446_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// After adoption, the list is synced to the service, redrawn and saved, then
					// handed to the service if it held this list or none. Blinking resumes for a
					// paused session.
					playlist = loadedPlaylist;

					Playlist playlist = Radio77446.this.playlist;
					// A loaded or expanded playlist keeps the current repeat mode and takes the mode
					// from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service.
					syncServicePlaylist(playlist);
	
					refreshList();
	
					// Save the playlist.
					savePlaylist();
	
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
	
					updateProgressUi();
	
					// Enable blinking.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if (
				"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
			) {
				// With no saved file loaded, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if (
				"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
			) {
				// Same adoption as PLAYLIST_LOADED but without saving, since the expand request
				// asked the manager to save; the refresh progress is always hidden afterwards.
				boolean isCurrentPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio77446_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					Playlist playlist = Radio77446.this.playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service.
					syncServicePlaylist(playlist);
	
					refreshList();
	
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if (
				"com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			) {
			} else if ("com.zalrabex.music90s.radio.Radio77446.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

				if (error != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING hides the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);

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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
