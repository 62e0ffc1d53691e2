/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * now-playing title with an elapsed-time label that blinks while paused. Playback runs in
 * AudioService, which the activity binds in onStart and unbinds in onStop; AudioServiceReceiver
 * turns its local broadcasts into UI updates, but only while the service holds this activity's
 * playlist. The playlist is either built at once from the Radio77478 resource arrays or, when
 * expandable, loaded, expanded and saved as Radio77478_playlist.json by
 * Radio77478_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies. A long-press menu
 * shows track info through dialogs 3 and 2, shares tracks, manages cached downloads, and sets
 * ringtone, notification or alarm sounds after the write-settings and storage permission steps.
 * The playlist field, the audioService reference, the autoplay fields and the pending-permission
 * pair carry state between these callbacks.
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

public class Radio77478 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
								PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
	 * the share actions fall back to that station's name when no track text can be built.
	 */
	int stationId = -1;

	private int toolbarColor;
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog renders them in dialog
	 * 2, and onSaveInstanceState and onCreate carry them across recreation, so the dialog can be
	 * rebuilt without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched for dialog 3. It is non-null only between the
	 * context-menu request and showTrackInfo or a cancel. It is saved as "GettingTrackInfo", and a
	 * restored non-null value makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares against this value: a live stream whose uri equals it skips the network
	 * info fetch and opens the dialog with empty info.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * Autoplay requests that wait for a bound service and a ready adapter. autoPlayTrack comes
	 * from the launching intent's "AutoPlayTrack" extra, and -1 means none. Whichever of
	 * onServiceConnected or updateAdapter runs first with both ready plays the track and clears
	 * the request.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Set while the framework retains a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Both values are -1 when no permission flow is running. The type is 1, 2 or 3 for ringtone,
	 * notification or alarm, and it is also used as the runtime-permission request code, so
	 * onRequestPermissionsResult can map the result back.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Starting tint values; applyThemeColor replaces both from the theme or the toolbar swatch
	 * before they are used.
	 */
	private int currentColor = -536870913;
	private int currentAccentColor = -536870913;

	private AudioService audioService;
	private boolean audioCacheBound;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
	 * a connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gates the long-press menu: an action is only added, and only acted on, when its flag is
	 * true. Ringtone, notification and alarm are off here; share is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	/**
	 * Blink phase; each tick of titleBlinker shows or hides the time label according to this flag
	 * and then flips it.
	 */
	private boolean titleVisible = false;
	/**
	 * Makes the elapsed-time label flash while playback is paused. startTimeBlink starts it on
	 * Paused, and stopTimeBlink stops it and forces the label visible, so the label is never left
	 * hidden.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so posted runnables (dialog removal,
	 * track-info display) run on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs when AudioService binds. It takes the service from the binder's reference, refreshes
	 * the controls, and reconciles playlists: an empty service playlist gets ours, and a service
	 * playlist that isSameAs ours replaces our instance. It then runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			// If the service is already paused on our playlist, the time label starts blinking at
			// once instead of waiting for a Paused broadcast.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has nothing loaded, so ours is handed over without autoplay; the
				// service does not start playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The service already plays an equivalent playlist. The activity adopts the
					// service's instance so its current index and player state drive the rows, and
					// the adapter is pointed at the same object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over the generic pending flag.
				// Both are cleared so the request plays once, even if updateAdapter runs
				// afterwards.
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
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it points the service at the shared cache file
	 * and preloads this activity's cache file; on disconnect it drops the flag and any pending
	 * loader.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77478_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * progressWhenReady remembers that showRefreshAction was called before the refresh menu item
	 * existed, and onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the
	 * menu; it is set only for expandable playlists.
	 */
	private PendingLoader pendingTask;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 shows track info. Its OK button and cancel clear it, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and with the service's playback. It returns a Boolean that tells onPostExecute whether to
	 * refresh the rows. The activity field must be set before execute because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77478 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdateUi = false;

			Playlist currentPlaylist = activity.playlist;
			// Nothing can be compared without both a playlist and a bound cache service; the false
			// result leaves the rows as they are.
			if (currentPlaylist == null || activity.audioCacheService == null) {
				return needUpdateUi;
			}

			// A cached flag survives only when NetworkState.isConnected() is true and the file
			// exists. Queued downloads start only when isDownloadAllowed() is true.
			boolean haveCacheFiles = NetworkState.isConnected();
			boolean haveWifi = NetworkState.isDownloadAllowed();

			if (activity.audioService != null) {
				// When the service holds a different playlist, AudioItem.empty() stands in as the
				// current item, and no row is treated as the service's current track.
				boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int maxIndex = activity.playlist.size();

				for (int trackIndex = 0; trackIndex < maxIndex && !isCancelled(); trackIndex++) {
					AudioItem item = activity.playlist.getItem(trackIndex);

					if (item != null) {
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// An entry flagged cached whose file is missing, or checked while not
							// connected, loses the flag.
							if (cacheItem.cached) {
								if (!(haveCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(url, false);
									needUpdateUi = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (haveCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								needUpdateUi = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items begin downloading only while downloads are allowed.
							// Non-downloadable items and live streams stay queued.
							if (haveWifi && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
							|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								needUpdateUi = true;
							}
						}

						// The current item's cache status mirrors the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped service leaves the
						// status unchanged.
						if (isServicePlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}

								needUpdateUi = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								needUpdateUi = true;
							}
						}
					}
				}
			} else {
				int maxIndex = activity.playlist.size();
				for (int trackIndex = 0; trackIndex < maxIndex && !isCancelled(); trackIndex++) {
					AudioItem item = activity.playlist.getItem(trackIndex);

					if (item != null) {
						String url = item.uri;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if (cacheItem.cached) {
								if (haveCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// The file is still present and usable, so this entry needs no
									// change and the flag at the bottom of the loop is skipped.
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									// Only DOWNLOADED entries that are not yet flagged need a file
									// check; every other state is left alone.
									continue;
								}

								if (haveCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							needUpdateUi = true;
						}
					}
				}
			}

			return Boolean.valueOf(needUpdateUi);
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (isCancelled()) {
				return;
			}

			if (((Boolean) result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The name must be non-empty, and the path is resolved by the cache service, so the check
	 * always fails while that service is unbound.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Saves the current playlist to Radio77478_playlist.json through the manager's SAVE action.
	 * The playlist goes through the manager's static setter right before the service starts, not
	 * as an extra.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.action.SAVE", null,
				this, Radio77478_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77478_playlist.json");
		Radio77478_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Only tests that the bound service holds a playlist that isSameAs ours; it says nothing about
	 * whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Scrolls to the row saved under "listIndex" by saveListState, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		int savedIndex = prefs.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(savedIndex);
		}
	}

	/**
	 * Builds the share and now-playing sentence for one item. A title is followed by whichever of
	 * album, year and artist are non-empty, in that order, inside parentheses; for example a title
	 * "Song" with album "Hits" and year "1999" but no artist gives "Song (Hits, 1999)". Remote
	 * items get their uri appended after a space. Without a title the uri alone is used, and the
	 * result is always wrapped in the listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String trackName = item.title;

			if (trackName != null && trackName.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);

				if (hasAlbum || hasYear || hasArtist) {
					String label = trackName + " (";

					if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", ";
							label += year;
						}
						if (hasArtist) {
							label += ", ";
							label += artist;
						}
					} else if (hasYear) {
						label += year;
						if (hasArtist) {
							label += ", ";
							label += artist;
						}
					} else if (hasArtist) {
						label += artist;
					}

					label += ")";
					trackName = label;
				}

				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}

				text = trackName;
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private AudioCacheService audioCacheService;

	/**
	 * The same click listener serves the OK and Cancel buttons, so each listener switches on the
	 * button code; back-press cancellation goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records which action and track are waiting, then explains the need for the write-settings
	 * permission. OK opens the system screen for this package with request code 50, which
	 * onActivityResult picks up to continue the flow. Cancel, or any other dismissal, clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								startActivityForResult(intent, 50);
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
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Refreshes the title, elapsed time and buttons from the service, but only when the service
	 * holds our playlist. The title is fetched only when trackTitleView is null (playTrack and
	 * onStop clear it), and a position of -1 shows "0:00". While playing, any earlier
	 * progressUpdater post on the label is removed first, then one is scheduled a second later, so
	 * repeated calls do not stack timers.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying()) {
			return;
		}

		if (audioService.isActive()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentPosition = audioService.getPosition();

			if (currentPosition != -1) {
				String text = TimeFormatter.format(currentPosition);
				setTimeText(text);
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The audio preferences file holding the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The pause button shows only when the service is both playing and on our playlist; otherwise
	 * the play button shows. Buttons are looked up lazily because onStop does not keep them and
	 * onCreate may run before the controls inflate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Once-a-second ticker for the seek bar and time label. It re-posts itself only while the
	 * service reports playing, so it stops on pause or stop without being removed. It posts on the
	 * seek bar when there is one, else on the time label.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				} else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					String text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looks up the label lazily and silently skips the update if the layout has no time view.
	 */
	private void setTimeText(String textString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(textString);
		}
	}

	/**
	 * Puts the seek bar and the time label back to zero, as on a Stopped state.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Only acts once the label exists; forcing it VISIBLE undoes a blink that stopped in its
	 * hidden phase.
	 */
	private void stopTimeBlink() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the given row on the service. It moves our playlist's current index first, reads the
	 * item through the adapter, and quits if the row or the service is missing. Then it hands the
	 * playlist over without autoplay and sends the play action with TRACK_INDEX. Clearing
	 * trackTitleView makes the next updatePlaybackUi fetch the new title. If the service is not
	 * bound, binding with the play intent lets onServiceConnected refresh the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
		startService(playIntent);

		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the last shown title so that it survives recreation and so the Stopped
	 * handling can tell the "no track" text from a real title.
	 */
	private void setTrackTitle(String textString) {
		statusText = textString;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(textString);
		}
	}

	/**
	 * A null TelephonyManager is treated as a phone, so only a device that reports PHONE_TYPE_NONE
	 * counts as non-phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second permission step for setting a sound. The type and track are saved first because the
	 * system request and the rationale dialog finish asynchronously. Without the storage
	 * permission it either shows a rationale dialog whose OK makes the request, or requests
	 * directly; both use the type as request code. With the permission already granted it maps
	 * types 1, 2 and 3 to ringtone, notification and alarm, calls setRingtone now, and clears the
	 * pending pair.
	 */
	private void handleStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio77478.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Below Android M the write-settings permission is granted at install time, so the check
	 * counts as passed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? android.provider.Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Rejects the request with a toast, checking in this order: no mounted external storage, no
	 * playlist, an index out of range or an empty slot, a live stream, or a ringtone on a
	 * non-phone device; notification and alarm sounds are allowed there. Otherwise it hands the
	 * item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setRingtone(int audioItemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Radio77478.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(Radio77478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(audioItemIndex)) {
			item = playlist.getItem(audioItemIndex);
		}

		if (item == null) {
			Toast.makeText(Radio77478.this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(Radio77478.this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(Radio77478.this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers must pass only those types.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/**
	 * Receiver type with an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the track file, title, description and type
	 * arrays and save it afterwards. A builder carrying the name, source, current shuffle mode,
	 * repeat OFF and this class as owner is handed over through the static setter. The refresh
	 * action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio77478_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio77478.this);
		builder.name = "Radio77478/radio_playlist_406541_432666_77478";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio77478_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77478_track_files);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77478_track_titles);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77478_track_descriptions);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77478_track_types);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio77478_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshAction();
	}

	/**
	 * Applies the service's broadcasts to the controls. Everything is ignored unless the service
	 * holds our playlist, so playback started from another screen does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			// The STATE extra must hold the name of a PlaybackState constant, because valueOf
			// throws on any other string or on null.
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing already shows the pause button and resets the seek bar and time,
					// so the controls react before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared on stop unless it already shows the "no track"
						// text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
				}

				// Every state change redraws the rows so each track's play, pause or stop
				// indicator follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormatter.format(seekPosition);
					setTimeText(text);
				} else {
					seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(seekPosition);
					setTimeText(text);
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone results; both branches are empty, so results cause no UI change
	 * here.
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
	 * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
	 * carry over the repeat mode and the shuffle mode, pass it to the service and the adapter, and
	 * LOADED also saves it. NOT_LOADED starts an expansion instead. An ERROR with the
	 * ERROR_EXPANDING status collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the field is replaced: the service has no playlist, or it holds
				// the one being replaced, so the reloaded playlist may take its place.
				boolean isBoundPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode is kept from the current playlist on every load; shuffle comes from getPlaylistMode.
				Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
				// Called before playlist is reassigned, so getPlaylistMode still returns the old
				// playlist's shuffle mode; with no old playlist it falls back to the service's
				// mode or SEQUENTIAL.
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77478_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();

					// With the playlist already handed over by syncServicePlaylist, this
					// reassignment only applies when the service had none or held the old one.
					if (isBoundPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();

			} else if ("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same swap as PLAYLIST_LOADED, except the result is not saved here;
				// expandPlaylist asks the manager to save after expanding.
				boolean isBoundPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77478_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					if (isBoundPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

			} else if ("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, and every other status is ignored.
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

	// Carries the current track position and playback state over to a reloaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service there is nothing to carry over, and the new playlist stays only
		// in the activity.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// Callers assign the field before calling, so playlist and newPlaylist are the same
			// object here. When the service's list does not match it and is not the same playlist,
			// the service keeps its own list untouched.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// Keeps the service's index when it still points at the service's current item.
				// Otherwise the current item is searched in the new list, first as an item and
				// then by uri. For example, if the service is at index 3 but its current track
				// sits at index 5 in the reloaded list, indexOf yields 5.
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

				// An index of -1 or one past the end leaves the new playlist's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Creates the adapter once, passing the activity three times, then only swaps the playlist. It
	 * restores the scroll row and runs a pending autoplay. The play condition groups as
	 * isStopped() || (isPaused() && !isBoundPlaylistPlaying): a service paused on our own playlist
	 * is not restarted.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio77478
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// With no playlist or no service yet the autoplay fields are kept, so onServiceConnected
		// can act on them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isBoundPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isBoundPlaylistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean isBoundPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isBoundPlaylistPlaying) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primary color of -1 leaves the controls background unchanged. The accent color goes to
	 * applyThemeColor, whose own -1 case falls back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(accentColor);
	}

	/**
	 * Inflates the menu and applies two switches: share is pinned to the action bar or removed,
	 * and refresh is kept only for expandable playlists. The kept item is stored so
	 * showRefreshAction can expand it, and a request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the option items. The shuffle items change the mode but leave handled false, so
	 * super.onOptionsItemSelected still receives them; the repeat items count as handled only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The list position and player state are stored before the manager rebuilds the
			// playlist.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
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
			case R.id.share:
				// Builds the shared text from the active service first: the now-playing title
				// unless it is "no track", plus the uri of a remote item. Without an active
				// service the playlist's current item is used through getNowPlayingText. Empty
				// text falls back to "listening to" the station name.
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 is the track-info panel; its inflated view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view. Dialog 3 is
	 * the indeterminate progress shown while info loads; cancelling it cancels the running task,
	 * forgets the pending item, and removes the dialog so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				return alertDialog;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing to fill unless showTrackInfo has set the flag and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleText = (trackInfoTitle != null
																	&& trackInfoTitle.length() > 0) ? trackInfoTitle
																																	: getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) hides
				// its heading, divider and text together when its value is null or empty, so no
				// empty label is left behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll position is applied in a posted runnable because the new
						// description text has not been laid out yet, and an immediate scrollTo
						// would be clamped.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = pendingTrackItem;
				// Removal (with a toast) is posted to the handler instead of called directly, so it
				// happens after showDialog has finished preparing this dialog.
				if (item == null) {
					if (handler != null) {
						handler.post(new Radio77478$18(this));
					}
					break;
				}

				// Live streams are fetched only when isNewHtml accepts the uri; a uri matching
				// lastBadHtml opens the dialog at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Radio77478$15(this, item));
						trackInfoTask = streamInfoTask2;
						streamInfoTask2.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;

					String fullName;

					// Bundled assets are read through an AssetFileDescriptor; a non-empty playlist
					// folder is prefixed, so folder "music" with uri "a.mp3" opens "music/a.mp3".
					if (item.isAsset()) {
						MetadataLoader fileInfoTask = new MetadataLoader(new Radio77478$16(this, item));
						trackInfoTask = fileInfoTask;

						try {
							String name = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							fullName = name;

							fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio77478$17(this, item));
							}
						}
					} else {
						// Other non-live items read their metadata over the network from the
						// item's uri.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77478$16(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	/**
	 * A primary color of -1 means the text color of the toolbar theme is used; otherwise the given
	 * color. The accent is derived from the toolbar theme when there is one, else it equals
	 * currentColor. The play, pause and stop icons are tinted with SRC_IN, and the title and time
	 * texts are colored.
	 */
	private void applyThemeColor(int primaryColor) {
		if (primaryColor == -1) {
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			currentColor = primaryColor;
		}

		currentAccentColor = currentColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			currentAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), currentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * False for null and for the uri stored in lastBadHtml; true for any other value.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Request 50 returns from the write-settings screen. If the permission is now granted and a
	 * pending action exists, the flow continues with the storage step; the values are copied to
	 * locals first because handleStoragePermission writes the same fields. A refusal clears the
	 * pending pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						int currentPermissionType = pendingPermissionType;
						int currentPermissionTrack = pendingPermissionTrack;

						handleStoragePermission(currentPermissionType, currentPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the pending types passed to requestPermissions. A grant sets the
	 * sound for the saved track; any result, even an unrelated code passed to super, clears the
	 * pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * If the refresh item is not inflated yet, the flag stays set and onCreateOptionsMenu expands
	 * the item once it exists.
	 */
	private void showRefreshAction() {
		progressWhenReady = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Routes the control buttons. Play hands our playlist to the service and starts the current
	 * index, or 0 with no playlist. Prev and next go through the service only when it holds our
	 * playlist; otherwise they move our own current index and redraw the rows. The shuffle
	 * indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int itemId = view.getId();
		Intent intent;

		if (itemId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio77478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio77478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (itemId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
			switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each menu entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back as
	 * the track index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneDevice()) {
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
	 * Decodes the action from the group id and the track index from the item id set in
	 * onCreateTrackContextMenu. An item id of -1 is not a track entry and goes to super, as does
	 * any unknown group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Info is shown by saving the item and opening dialog 3, whose onPrepareDialog starts the
		// fetch for pendingTrackItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 check the write-settings permission first: if it is already granted they
		// go straight to the storage step, else they start the settings request, which resumes in
		// onActivityResult.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Download then play: a PendingIntent wrapping a PLAY intent for this track and
			// playlist, which itself carries a PendingIntent for the manager's load of
			// Radio77478_playlist.json, is given to the cache download. Live streams and
			// non-downloadable items are ignored.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator.nextId() keep the autoplay and
						// the playlist-load PendingIntents distinct.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77478_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio77478_PlaylistManager.createLoadIntent(this, "Radio77478_playlist.json");
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the AUTOPLAY extras.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the cache service downloads the file without playback, called
			// directly when bound or started with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the track the service is currently playing from our
			// playlist, so choosing them on another row does nothing.
			case 16:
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
			// Stops playback first if this row is the service's current track, then resets its
			// cached size to 0; the rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(selectedItem.uri);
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
	 * Asks the manager to load the saved JSON playlist. maxAgeMillis bounds how old the saved file
	 * may be: onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, and
	 * onCreate passes 0 while track info is being shown or fetched.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.action.LOAD", null,
				this, Radio77478_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77478_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, along with the playback state and
	 * current track. playlist.playerState must be non-null here because name() is called on it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the state is on disk before onPause returns.
					edit.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77478_activity_title);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reuses one Toast, so rapid shuffle or repeat taps replace the text of the visible toast
	 * instead of queueing new ones; empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * On return to the activity an expandable playlist is refreshed from the manager's last
	 * status: an expanded playlist is expanded again, and a saved one is reloaded if at most a day
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio77478_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track-info scroll offset is read from the live dialog only while it shows; the other
	 * values are stored as they are and read back in onCreate under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View nestedView = trackInfoView.findViewById(R.id.scrollview);
			if (nestedView != null) {
				trackInfoScrollY = nestedView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, which may be a different
	 * object, persists it as "PLAYLIST_MODE", and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Priority: our playlist's mode, then the service's mode, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service setter, our playlist and the "REPEAT_MODE"
	 * preference are all updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onTrackClick(int index) {
		// Negative positions are ignored, so only real rows start playback.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Inflates the radio controls, wires the buttons and the list, restores saved state, and picks
	 * the playlist source. While the manager is already loading or expanding, only the flags are
	 * set and PlaylistManagerReceiver applies the result. An expandable playlist is requested from
	 * the manager. A fixed one is built at once from the resource arrays and shown through
	 * updateAdapter. Binding and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77478_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View radioControlsView = stub.inflate();
			if (radioControlsView == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// settingUp marks a restored track-info request; with it, the saved playlist is loaded
		// with max age 0 instead of one day.
		boolean settingUp = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				settingUp = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restores the title shown before recreation before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Autoplay is read only on a fresh launch; after recreation the request has already been
		// handled, or is dropped.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (Radio77478_PlaylistManager.isLoadingOrExpanding(this)) {
			// When restoring, the saved expandable flags are kept; a fresh launch computes them
			// from the track arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
																				R.array.Radio77478_track_types, R.array.Radio77478_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio77478_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			boolean isExpandable = (Playlist.isExpandable(this,
					R.array.Radio77478_track_types, R.array.Radio77478_track_files));
			playlistExpandable = isExpandable;

			if (isExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !settingUp ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio77478.this);
				builder.name = "Radio77478/radio_playlist_406541_432666_77478";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Radio77478_track_files,
						R.array.Radio77478_track_titles,
						R.array.Radio77478_track_descriptions,
						R.array.Radio77478_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The current display rotation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		// Applies the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
		applyThemeColor(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps "listIndex" current for restoreListPosition on the next
		// start.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Binds AudioService with the START action, unless it is already bound or a bind is pending,
	 * and registers each receiver once; onStop unbinds, unregisters and nulls them, so the calls
	 * stay paired. audioService is kept across onStop and only onDestroy clears it, so
	 * updatePlaybackUi here can refresh from that earlier reference before the new connection
	 * arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77478.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio77478_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync pass is cancelled so its onPostExecute skips the adapter update.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start, and the
		// refresh action is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight info fetch and drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Final step of the info flow: it forgets the task and the pending item, then on the next loop
	 * pass removes progress dialog 3 and opens dialog 2. With real stream info the song title is
	 * appended after a blank line, so "Station" and "Song" become "Station", an empty line, then
	 * "Song". A status block of online or offline, listeners, peak, max and bitrate goes on
	 * separate lines. TrackInfo2.empty() is compared by reference and leaves the stream section
	 * empty.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
		pendingTrackItem = null;
		trackInfoTask = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String shoutcast = "";

				if (info != null && info != TrackInfo2.empty()) {
					String separator = System.getProperty("line.separator");

					trackInfoTitle = trackItem.title;
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle += separator + separator + info.getSongTitle();
					}

					shoutcast = getString((info.status != 0)
																		? R.string.metadata_status_online
																		: R.string.metadata_status_offline);
					shoutcast +=
							separator
							+ getString(
							R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ separator + getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = trackItem.title;
				}

				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = trackItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isNewHtml(trackItem.uri);
			}
		});
	}

	/**
	 * Static entry points that reach this activity's track-info members from outside its body: the
	 * first forwards to the private showTrackInfo, and the others clear the task, the pending item
	 * or the saved scroll offset.
	 */
	static void showLiveTrackInfo(Radio77478 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77478 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77478 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77478 radio) {
		radio.trackInfoScrollY = 0;
	}
}
