/*
 * Runs one radio station's playlist screen: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService by sending it action intents, and keeps the on-screen title, timer
 * and play/pause buttons in step with the service's local broadcasts. The playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved through
 * Radio77456_PlaylistManager, whose broadcasts replace the activity's playlist and push it back
 * into the service. Binding and receiver registration happen in onStart and are undone in onStop,
 * so service and receiver fields are only live between those calls. A per-track context menu leads
 * to track info dialogs, sharing, cache actions and setting ringtones after permission checks.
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

/**
 * Implements the click and track callbacks itself, so the control buttons and the playlist adapter
 * report straight back into this activity's onClick, onTrackClick and onCreateTrackContextMenu.
 */
public class Radio77456 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with live
	 * playback, off the main thread, and redraws the list only if something changed. The radio
	 * field must be assigned before execute, since every step reads the activity's fields through
	 * it.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio77456 radio;
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Nothing is checked until both the playlist and the cache service exist; changed then
			// stays false, so onPostExecute does nothing.
			if (radio.playlist != null && radio.audioCacheService != null) {
				// When NetworkState.isConnected() is false, allowCache is false and every file
				// lookup below counts as missing, so cached flags are cleared and DOWNLOADED items
				// drop back to NONE.
				final boolean allowCache = NetworkState.isConnected();
				final boolean autoDownload = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					// Playback-derived states only apply to rows of the playlist the service is
					// actually playing; for any other playlist the status update further down is
					// skipped because isPlayingPlaylist is false.
					final boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

					AudioItem currentItem = isPlayingPlaylist
							? radio.audioService.getCurrentItem() : AudioItem.empty();

					final int itemCount = radio.playlist.size();
					// isCancelled is checked on each pass so a cancelled task stops between items
					// instead of walking the whole list.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);

							// Update existing cached items
							if (radio.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
								// A cached item whose file is gone loses its cached flag; one
								// whose file is present is left untouched and does not count as a
								// change.
								if (cacheItem.cached) {
									boolean fileFound = allowCache
											&& radio.cachedFileExists(cacheItem.fileName);
									if (!fileFound) {
										radio.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = allowCache
											&& radio.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										radio.audioCacheService.setItemFlag(fromUri, true);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Re-start downloads for items that are queued
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentTrack)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track, or whose playlist the service is
									// not playing, becomes STOPPED. Example: the service moved
									// from track 2 to track 3, so track 2's leftover STREAMING
									// state is set to STOPPED here and track 3 is updated just
									// below.
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If this playlist is the current one and the item is current, update
							// the state based on what's happening with audio playback
							if (isPlayingPlaylist && isCurrentTrack) {
								// The current track mirrors the service: STREAMING or PLAYING
								// while playing, PAUSED while paused; a stopped service leaves its
								// state as it is.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service: only check the cached files
					final int itemCount= radio.playlist.size();
					// Without a bound audio service only the file checks run; no state is derived
					// from playback and queued downloads are not restarted.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							// Update existing cached items
							if (radio.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									boolean fileFound = allowCache
											&& radio.cachedFileExists(cacheItem.fileName);
									if (!fileFound) {
										radio.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = allowCache
											&& radio.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										radio.audioCacheService.setItemFlag(fromUri, true);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				// There is a playlist, but no AudioCacheService: nothing to sync
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Results of a cancelled task are dropped; otherwise the whole list is redrawn, since
			// any row may have changed.
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Persisted state
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate picks StationNames' default index; share texts use it for the
	 * station name.
	 */
	int stationId = -1;
	/**
	 * Type and track of a ringtone request waiting on a permission, -1 when none;
	 * ensureStoragePermission and requestWriteSettings set them, the permission and settings
	 * results read and clear them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * State file handed to the playlist manager for load, save and expand, and to
	 * createLoadIntent.
	 */
	final private static String STATE_FILENAME = "Radio77456_playlist.json";
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Static state
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// UI objects
	private Toast toast = null;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	// Menus
	private MenuItem refreshMenuItem;

	// UI colors
	private int toolbarColor;
	/**
	 * Defaults used until applyTheme replaces them with the theme's or the swatch's text color.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	// Activity state
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound and binding together stop onStart from calling bindService a second time; onStop
	 * resets both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheBound;
	/**
	 * autoPlayTrackIndex is the track requested by the starting intent, -1 for none, and
	 * autoPlayPending asks for track 0; whichever of onServiceConnected and refreshPlaylistView
	 * first runs with both a playlist and a service consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	/**
	 * True when the track resources describe a playlist that the manager must expand rather than
	 * one built in place; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean resumingAfterRetain;
	/**
	 * Last text put in the title view; saved across recreation and compared with the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * showRefreshAction records a refresh indicator requested before the menu item existed;
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean showRefreshAction;
	private boolean needRefreshAction;
	/**
	 * Flags that choose which entries onCreateTrackContextMenu adds; onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Blinking indicator state
	private boolean timeBlinkOn = false;
	/**
	 * Each tick flips the timer text between visible and invisible; it is started while paused and
	 * stopped, with the text forced visible, on the other states.
	 */
	private BlinkController blinkTimer =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
						timeBlinkOn = !timeBlinkOn;
					}
				}
			});

	/**
	 * Created with the activity, so its posts run on the main thread; track info dialog work is
	 * routed through it.
	 */
	final private Handler handler = new Handler();

	// Recycler view state
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Gets the service from the binder's reference, refreshes the controls and reconciles
	 * playlists: a service with an empty or missing playlist takes this one, a matching one
	 * replaces ours. Pending autoplay runs only after that hand-off, so playTrack sends its play
	 * intent with the right playlist installed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist shows the blinking timer as soon as the
			// screen reconnects.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, give it this one
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's own object means index changes made through either
					// reference are seen by both the service and this activity's adapter.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Call this in case there are differences in titles, descriptions or types
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track index wins over autoPlayPending; both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			audioServiceBound = false;
		}
	};

	/**
	 * Keeps the cache service reference used by the sync task and the cache menu actions, and sets
	 * the shared cache file before preloading this station's own one.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77456_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the timer, and the seek bar when present, from the service's position; it reposts
	 * itself only while isPlaying is true, so the loop ends by itself on pause or stop. A position
	 * of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposting on the seek bar when it exists, on the time view otherwise,
						// keeps a one-second cadence while playback continues.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Applies the audio service's local broadcasts to the controls; each broadcast is ignored
	 * unless the service is playing this activity's playlist, so another screen's playback leaves
	 * these controls alone.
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

				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant, so the service must send exact constant names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the new title and the pause button at once and resets the timer
				// to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						// onStop drops the seekBar reference, so it is looked up again before
						// being reset.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// After stopping, the title is blanked unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// Paused is the only state that starts the blink; the other handled states
					// stop it.
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so the adapter can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; while the service is
				// stopped a real title is replaced by an empty one unless no_track is already
				// shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// Error text replaces the title only when the service supplies one.
				String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's result actions; both are accepted without any change
	 * to the screen.
	 */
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
	 * Takes the playlist the manager publishes after loading or expanding, keeps the current
	 * repeat and shuffle modes on it, and pushes it to the service and the list. A failed load
	 * falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, because afterwards isSameAs would
				// compare against the new playlist; a service with no playlist counts as playing
				// this one, so it receives the new list too.
				final boolean playingThisPlaylist =
						(audioService != null)
						? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
						: false;

				// A reloaded playlist keeps the current repeat mode and takes its shuffle mode
				// from getPlaylistMode(). Values stored in the loaded file are overwritten.
				final Playlist.RepeatMode oldRepeatMode = Playlist.repeatModeOf(playlist);
				final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist p = Radio77456_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is saved again, carrying the modes set above.
					savePlaylist();
					// When syncServicePlaylist returned early because the service's list was not
					// the same as the new one, this still installs the new list if the service was
					// playing the old one.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading fails, the playlist is expanded afresh from the resource arrays.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as after a load, but without savePlaylist, and the refresh
				// indicator is ended even when the manager published no playlist.
				final boolean playingThisPlaylist =
						(audioService != null)
						? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
						: false;

				final Playlist.RepeatMode oldRepeatMode = Playlist.repeatModeOf(playlist);
				final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist p = Radio77456_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws on a status string that names no constant; only
				// ERROR_EXPANDING has an effect, ending the refresh indicator.
				String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * pendingTask is the running track info lookup and pendingItem the track it is for;
	 * showTrackInfo, a cancel or onDestroy clears them, and pendingItem is saved across
	 * recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	private PendingLoader trackInfoTask;

	/**
	 * Uri compared by hasNewHtml; a live stream whose uri equals it is shown with empty info
	 * instead of being queried again. Restored from and saved to the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track info dialog should be shown; restored in onCreate and cleared by the
	 * dialog's OK button and cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog, filled by setTrackInfo and kept across recreation;
	 * trackInfoScrollY restores the dialog's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Hands the new playlist to the audio service, keeping the current track if it is still there
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the one already shown, the service's index is
				// kept as it is and only the player state is copied.
				if (!servicePlaylist.matches(playlist)) {
					// A service list that is neither the shown one nor the same as the new one is
					// left alone, and the service keeps playing it.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Remember current playlist index if both have the same track at that index
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3 and still plays the item there, so 3 is
					// kept; if it had moved on, its current item is looked up in the new playlist,
					// say found at 5, falling back to a uri match and finally -1.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Otherwise look for the current track by item, then by uri
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Found a match? Update playlist's current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service's state lets savePlaylistState record the real playback
				// state for the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// With no service playlist the new one is handed over without any index mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False for a missing service or an empty name, so callers treat both like a missing file.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text for a track: title followed by whichever of album, artist and year are
	 * present, then the uri for remote items, or the bare uri when there is no title. Example:
	 * title Song, artist Band, year 1995 and no album give Song (Band, 1995), then wrapped in the
	 * listening_to string. An item with neither title nor uri yields that wrapper around an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					info = title + " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) info += ", " + artist;
						if (hasYear) info += ", " + year;
					} else if (hasArtist) {
						info += artist;
						if (hasYear) info += ", " + year;
					} else if (hasYear) {
						info += year;
					}
					info += ")";
				} else {
					info = title;
				}
				if (item.isRemote()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				info = item.uri;
			}
		}
		return getString(R.string.listening_to, info);
	}

	/**
	 * Runs setAsRingtone at once when storage writing is already granted, otherwise asks for it;
	 * the type 1, 2 or 3 doubles as the permission request code, which onRequestPermissionsResult
	 * maps back to ringtone, notification or alarm. The pending pair is stored first so the result
	 * can find the track.
	 */
	private void ensureStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(Radio77456.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch(type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared once the action has run so a later permission result cannot replay it.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		} else {
			// Explain first if the system asks for a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio77456.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// With a rationale requested, the system request waits for OK in the confirm
				// dialog; the cancel button or back clears the pending pair.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio77456.this,
											new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
						);
			} else {
				ActivityCompat.requestPermissions(Radio77456.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break; // RINGTONE
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break; // NOTIFICATION
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break; // ALARM
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its own icon when showShareAction is set,
		// and removed otherwise.
		if (showShareAction) {
			// Always show the share item as an action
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

		// The refresh item is kept only when needRefreshAction is set; holding its reference lets
		// showRefreshAction and hideRefreshAction drive it, and a request made before the menu
		// existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshAction) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences it does
	 * not depend on this activity's class name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Mode priority is this playlist's own mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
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
	 * Applies the mode to this playlist and to the service's playlist (the local variable shadows
	 * the field), then stores its name under PLAYLIST_MODE with a synchronous commit; a null or
	 * empty text shows no toast, which keeps the menu path silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
			String modeChangedText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playlist = audioService != null
				? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (modeChangedText != null && modeChangedText.length() > 0) {
			showToast(modeChangedText);
		}
	}

	/**
	 * Same pattern for repeat mode: the service is told through setRepeatMode, the playlist field
	 * is set directly, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String modeChangedText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (modeChangedText != null && modeChangedText.length() > 0) {
			showToast(modeChangedText);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		// Refresh saves the scroll position first, then asks the manager to expand the playlist
		// again, which also shows the refresh indicator.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			success = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Radio77456.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		// Share text comes from the service when it is active, else from the playlist's current
		// track, else the station name. Example: the service plays Song from a remote uri, giving
		// the listening_to text for Song, a space and the uri.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				text = describeItem(track);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			success = true;
			break;
		}
		// Stop goes through an intent to the service rather than a direct call, even while bound.
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			success = true;
			break;
		default:
			break;
		}
		return success || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 is treated as none supplied and keeps the controls' existing background;
	 * the text color is themed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(color);
	}

	/**
	 * Resolves the text color, taking the toolbar theme's text color when color is -1, derives the
	 * accent from the same theme, then tints the play, pause and stop icons and the title and
	 * timer text. If the theme attribute does not resolve, the earlier toolbarTextColor stays.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTextTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTextTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTextTheme));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}

		toolbarAccentColor = toolbarTextColor;
		int toolbarAccentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarAccentTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarAccentTheme), toolbarTextColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTextColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77456_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77456_activity_title);

		// The control bar is a ViewStub that must be inflated before the buttons below can be
		// found; if inflation yields nothing the stub is hidden.
		ViewStub vStub = ((ViewStub)findViewById(R.id.music_controls));
		if (vStub != null) {
			vStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout.
			vStub.setInflatedId(View.NO_ID);
			View v = vStub.inflate();
			if (v == null) {
				vStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and all routed to this activity's onClick.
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

		// The list must exist before any playlist is shown, since refreshPlaylistView returns
		// early without it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// set this to true if its contents will not affect layout size
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo;
		// On recreation the keys written by onSaveInstanceState are read back; a saved pendingItem
		// means a track info lookup was in progress, which also counts as getting track info.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBad7Html = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshAction = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay track is read only on a fresh start, so a rotation does not play the
		// requested track again.
		if (intent != null && icicle == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded from the state file, while a
		// fixed one is built here from the resource arrays and shown at once.
		if (Radio77456_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77456_track_types,
					R.array.Radio77456_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 is passed while track info is shown or being fetched,
				// 86400000 otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo
						? 0 : 86400000L);
			} else {
				// At this point neither the playlist field nor the service is set, so
				// getPlaylistMode yields SEQUENTIAL for the built playlist.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Radio77456/radio_playlist_406541_432666_77456";
				expander = expander.addTracks(this,
						R.array.Radio77456_track_files,
						R.array.Radio77456_track_titles,
						R.array.Radio77456_track_descriptions,
						R.array.Radio77456_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is loading or expanding, its broadcast delivers the playlist
			// later; only a fresh start recomputes whether the refresh item is needed, and a
			// running expansion shows the indicator.
			if (icicle == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio77456_track_types,
								R.array.Radio77456_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio77456_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are applied last, once the inflated controls exist and can be tinted.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status re-runs expansion,
		// SAVED reloads the state file with the same maximum age as onCreate.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77456_PlaylistManager.getStatus(this);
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
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if it is not running; audioServiceConnection
		// finishes the setup once bound.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent i = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so each start registers it once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from a service that is still bound; after a fresh bind
		// onServiceConnected does the same.
		updatePlaybackUi();
	}

	private void setTrackTitle(String newTitle) {
		// The text is kept in statusText even when the view is missing, so it is still saved and
		// restored.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setTimeText(String newTime) {
		if (timeCurrentView == null) {
			timeCurrentView = ((TextView) findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(newTime);
		}
	}

	// Shows the pause button while this playlist is playing, the play button otherwise
	private void updatePlayPauseButtons(boolean playing) {
		// Example: the service plays another screen's playlist, so showPause is false and the play
		// button stays visible here even while audio plays.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M there is no runtime check, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	private boolean isPhoneCapable() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE counts as
		// no phone.
		return null == telMgr || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing; otherwise the playlist's isSameAs
		// decides.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSameAs(servicePlaylist);
		}
		return false;
	}

	private void updatePlaybackUi() {
		// Syncs title, timer and buttons with the service only for this playlist; other playback
		// leaves the controls untouched.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is read from the service only when the cached view was dropped, as
				// after onStop or playTrack, so a title set by a broadcast is not overwritten on
				// every call.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeString = "0:00";
				if (position != -1) {
					timeString = TimeFormatter.format(position);
				}
				setTimeText(timeString);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single one-second loop when this runs
						// repeatedly.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the first fully visible row saved by savePlaylistState, or the top when
			// nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Records the first fully visible row, 0 when none is fully visible, plus the
			// playlist's state name and current index in this activity's own preferences.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Starts the refresh indicator now, or once the menu item exists
	private void showRefreshAction() {
		boolean deferred;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		} else {
			deferred = true;
		}
		// showRefreshAction ends up true only when deferred, so onCreateOptionsMenu expands the
		// item once it exists; the flag is also saved across recreation.
		showRefreshAction = deferred;
	}

	private void hideRefreshAction() {
		// Collapses the indicator if the item exists and drops any deferred request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshAction = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only expandable playlists are written to the state file; fixed ones are rebuilt from
		// resources in every onCreate.
		if (playlistExpandable && !Radio77456_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled so its onPostExecute does not touch the list after the
		// screen stops.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (audioServiceBound) {
			// The service keeps playing audio after unbinding
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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

		// Cached views are dropped so the next start looks them up again; updatePlaybackUi relies
		// on the null title view to reload the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			break;

		case R.id.play:
			if (audioService != null) {
				// Play installs this playlist in the service before starting it, so pressing play
				// here takes over from any other screen's playlist; the index is the playlist's
				// current one, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(i);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.next:
			// When the service plays this playlist the service advances; otherwise only the local
			// current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (Playlist.repeatModeOf(playlist)) {
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			}
			break;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the visible text instead of queueing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running track info lookup is cancelled and the service reference dropped; binding was
		// already undone in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate; the dialog's scroll offset is captured only
		// while the info dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", showRefreshAction);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
		resumingAfterRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		// Scroll position and current track are saved on every pause so restoreScrollPosition has
		// recent data.
		super.onPause();

		savePlaylistState();
		resumingAfterRetain = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown during a lookup;
		// creation only builds them, while contents and the lookup come from onPrepareDialog.
		Dialog dialog = null;
		switch(id) {
		case 2: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		}
		case 3: {
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog(3) builds a fresh one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so dialog 3 starts a new lookup each time it is shown.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Each field's heading, divider and text are shown only when its text is non-empty and
			// hidden otherwise; a missing title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleString = trackInfoTitle;
					if (titleString == null || titleString.length() == 0) {
						titleString = getString(R.string.track_has_no_title);
					}
					titleText.setText(titleString);
				}
				{
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView
							.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView
							.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView album = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoYear);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView
							.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posting defers the scroll until the view has been laid out with
								// its new text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
			}
		}
		break;

		case 3: {
			final AudioItem item = pendingItem;
			// If there is nothing to look up, the progress dialog is removed and a toast shown on
			// the next loop turn. This is done outside this prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio77456$18(this));
				}
				break;
			}
			// Live streams are queried only when their uri differs from lastBad7Html; otherwise
			// the info dialog opens at once with empty stream info.
			if (item.type.isLiveStream()) {
				if (hasNewHtml(item.uri)) {
					pendingItem = item;
					StreamInfoTask2 task = new StreamInfoTask2(new Radio77456$15(this, item));
					pendingTask = task;
					task.execute(new String[] {item.uri});
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				pendingItem = item;
				// Asset tracks are read from the app's assets, inside the playlist folder when one
				// is set. Example: folder music and uri a.mp3 open music/a.mp3.
				if (item.isAsset()) {
					MetadataLoader task = new MetadataLoader(new Radio77456$16(this, item));
					pendingTask = task;
					try {
						String fileName = item.uri;
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
							// external path
							fileName = playlist.folder + "/" + fileName;
						}
						AssetFileDescriptor fd = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[] {fd});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio77456$17(this, item));
						}
					}
				} else {
					// Other tracks are queried by uri with StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(new Radio77456$16(this, item));
					pendingTask = task;
					task.execute(new String[] {item.uri});
				}
			}
		}
		break;
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the lookup state at once, then on the main thread replaces the progress dialog
		// with the info dialog filled from the result; the scroll offset restarts at the top for
		// each new result.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static helpers that act on the given activity's lookup state, including the private
	 * showTrackInfo.
	 */
	static void showLiveTrackInfo(Radio77456 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77456 radio) {
		radio.pendingTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77456 radio) {
		radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio77456 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * With stream info, the title gets the song title after a blank line and the stream section
	 * lists status, listeners, peak, maximum and bitrate on separate lines; without it only the
	 * item title and description remain. Artist, album and year are blanked in both cases.
	 * Example: item title Station and song title Hit give Station, a blank line, then Hit.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + nl + nl + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ nl
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))
					+ nl
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))
					+ nl
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))
					+ nl
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasNewHtml(String id) {
		// True for any non-null id other than lastBad7Html; a null id is never treated as new.
		return id != null && !id.equals(lastBad7Html);
	}

	// Asks the user to allow modifying system settings
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult picks up; the cancel button and back clear the pending pair.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
				);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the ringtone flow continues with the storage
		// permission when the pending pair is still complete; without the right it ends and the
		// pair is cleared.
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsRingtone(int trackIndex, int type) {
		// Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
		// and a phone unless the type is not a ringtone; each failure shows its own toast. On
		// success SetRingtoneService receives the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// can't set a live stream as a ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					} else {
						// can't set a ringtone on a device without phone
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void savePlaylist() {
		// Publishes the playlist through setCurrentPlaylist before starting the SAVE action for
		// the state file.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.SAVE", null,
				this, Radio77456_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", STATE_FILENAME);
		Radio77456_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	private void expandPlaylist() {
		// Publishes an expander-built playlist with the fixed path, repeat OFF and the current
		// shuffle mode, then asks the manager to expand it from the four resource arrays and save
		// to the state file; the refresh indicator runs until the receiver handles the expanded or
		// error broadcast.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77456_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77456/radio_playlist_406541_432666_77456";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77456_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77456_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77456_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77456_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77456_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", STATE_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeInMillis) {
		// Passes the state file and the maximum age to the manager's LOAD action; the receiver
		// handles the loaded and not-loaded broadcasts that follow.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.LOAD", null,
				this, Radio77456_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", STATE_FILENAME);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private PlaylistCacheSyncTask metadataTask;

	private void refreshPlaylistView() {
		// Creates the adapter on first use and later only swaps its playlist, restores the scroll
		// position, then consumes any pending autoplay once a service is bound.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio77456));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean playingSameQueue =
						playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different queue. Example: paused on this same playlist does not
				// restart, and playing anything is not interrupted; the autoplay request is
				// cleared either way.
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playingSameQueue) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final boolean playingSameQueue =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playingSameQueue) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// Sets the playlist's index first, then takes the item from the adapter at the same
			// position and does nothing without an adapter or item.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
			? (AudioItem)adapter.getItem(position)
			: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
				startService(i);
				// Dropping the title view makes updatePlaybackUi reload the title from the
				// service.
				trackTitleView = null;

				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// finishes the UI update.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id the action, which
		// onContextItemSelected decodes; track info appears only for a real item, ringtone only on
		// phone-capable devices.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu) {
				if (isPhoneCapable()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackContextMenu; -1 goes straight
		// to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 6: { // track info
				AudioItem audioItem =
						playlist != null ?
								playlist.getItem(position)
								: null;
				if (audioItem != null) {
					// Storing the item before showDialog(3) lets onPrepareDialog start the lookup
					// for it.
					pendingItem = audioItem;
					this.showDialog(3);
				}
				break;
			}

			case 1: { // ringtone
				if (showRingtoneMenu) {
					// Ringtone-type actions first need the write-settings right, then the storage
					// permission, before setAsRingtone runs.
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}

			case 2: { // notification sound
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}

			case 3: { // alarm sound
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}

			case 4: { // share
				if (showShareMenu) {
					String text = "";
					Intent shareIntent = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			case 11: { // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Download and play wraps a PLAY intent for the service in a
						// PendingIntent, together with a second PendingIntent that reloads the
						// state file, and hands it to the cache download. Each gets its own
						// IdGenerator request code so the PendingIntents do not replace one
						// another.
						int requestId = IdGenerator.nextId();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent(
								"com.zalrabex.music90s.radio.audio.action.PLAY",
								null, this, AudioService.class);
						autoplayIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
								3);
						if (p != null) {
							autoplayIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
									p.id);
						}
						autoplayIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77456_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.TITLE", title);
						}
						Intent loadIntent =
								Radio77456_PlaylistManager.createLoadIntent(this,
										STATE_FILENAME);
						PendingIntent loadPendingIntent =
								PendingIntent.getService(this, IdGenerator.nextId(),
										loadIntent, 0);
						autoplayIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						PendingIntent pendingIntent =
								PendingIntent.getService(this, requestId,
										autoplayIntent, 0);
						if (pendingIntent != null) {
							// Without a bound cache service the request goes through a DOWNLOAD
							// intent carrying the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri, false, true,
										pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.zalrabex.music90s.radio.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.zalrabex.music90s.radio.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: { // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Plain download uses the bound cache service when present, otherwise a
						// DOWNLOAD intent with autoplay false.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}

			case 13: { // remove from cache
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: { // play
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: { // pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null,
							Radio77456.this,
							audioService.getClass());
					startService(i);
				}
				break;
			}

			case 17: { // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null,
							Radio77456.this,
							audioService.getClass());
					startService(i);
				}
				break;
			}

			case 18: { // stop and clear
				if (audioService != null && playlist != null) {
					boolean rebuild = false;
					// Playback is stopped only when this position is the service's current track
					// of this playlist; the cached size for the uri is set to 0 whenever the cache
					// service is bound, and the rows are redrawn after either change.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						rebuild = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						rebuild = true;
					}

					if (rebuild) {
						// Refresh the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: { // delete from cache
				if (playlist != null) {
					// Deletion goes through the bound cache service or, without it, through a
					// DELETE intent.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group, including ones whose checks fail, reports the item as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
