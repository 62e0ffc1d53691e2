/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which it controls by sending it action intents. The playlist is built directly
 * from resource arrays, or, when expandable, it is loaded, expanded and saved in the background by
 * Radio77460_PlaylistManager. That manager's results come back as local broadcasts, and the list
 * they carry replaces the one shown. onStart binds the audio service and registers three local
 * receivers; onStop saves the list, unbinds and unregisters them, so service events only reach the
 * screen while it is started. A per-track context menu routes ringtone saving through
 * write-settings and storage permission checks, and routes cache downloads to AudioCacheService.
 * The same menu also covers sharing and a track-info dialog whose details are fetched by
 * background tasks.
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
import android.graphics.Bitmap;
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

public class Radio77460 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	// Settings
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, using the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	// Data
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Clicks, menu actions and broadcasts can
	 * arrive before binding completes, which is why almost every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null check in onStart
	 * keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private PendingLoader audioCacheRef;
	private View trackInfoView;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache service connects and cleared on disconnect; the cache actions test
	 * audioCacheService itself rather than this flag.
	 */
	private boolean audioCacheBound;
	/**
	 * Cancelled and dropped in onStop; its loop polls isCancelled, so a cancel ends the pass
	 * early.
	 */
	private CacheSyncTask metadataTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a list that PlaylistManager must load or expand. It
	 * gates the load in onCreate, the re-sync in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean autoPlayPending;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and reset to false by every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, whose
	 * name feeds the fallback share text.
	 */
	int stationId = -1;
	/**
	 * Together with pendingPermissionTrack, this remembers which ringtone type (1 to 3) and which
	 * track index a permission flow is for. The flow can pass through the system settings screen
	 * and the runtime permission callback. -1 means nothing is pending, and every completion or
	 * cancel path resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// UI
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Background color from onToolbarSwatchReady, painted onto the controls bar.
	 */
	private int toolbarSwatchColor;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Records that refresh progress was requested while the refresh menu item did not exist yet.
	 * onCreateOptionsMenu replays it once the item is available, and the flag survives recreation
	 * through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * audioServiceBinding is true from the bindService call until onStop unbinds, so a second
	 * onStart cannot issue another bind while one is pending. audioServiceBound becomes true only
	 * in onServiceConnected.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blinker tick so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created on the activity's thread. Track-info callbacks post dialog changes through it so
	 * those changes run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	// Controls in borrowed view
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Command line play request
	private int autoPlayTrackIndex = -1;
	private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
	private AudioCacheServiceConnection audioCacheConnection = new AudioCacheServiceConnection();
	/**
	 * Used while playback is paused: each tick flips the time view's visibility. Every stop path
	 * sets the view back to VISIBLE because blinking may have left it invisible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Blink the time text
			if (timeCurrentView != null) {
				if (timeBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on
	 * its own once playback pauses or stops. A position of -1 means the service has no position,
	 * and the view shows "0:00". The runnable is posted on the seek bar when one exists, otherwise
	 * on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						final String timeText = TimeFormatter.format(pos);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						final String timeText = TimeFormatter.format(pos);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	public final void onTrackClick(final int index) {
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasCellularService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77460_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(final int requestType, final int resultCode, final Intent data) {
		switch (requestType) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestType, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View button) {
		if (button != null) {
			final int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set play list
					audioService.setPlaylist(playlist);
					// Set player type
					audioService.playerType = 3;
					// Get intent
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Pass current selected index if any
					int scrollPos = 0;
					if (playlist != null) {
						scrollPos = playlist.getCurrentIndex();
					}
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", scrollPos);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					// Send intent
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
				// switches back to SEQUENTIAL.
				final Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
				// for each step.
				Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			boolean handled = false;
			AudioItem audioItem;
			switch (item.getGroupId()) {
				case 1:
					// Set ringtone
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_TYPE_RINGTONE, trackIndex);
						} else {
							requestWriteSettings(RINGTONE_TYPE_RINGTONE, trackIndex);
						}
					}
					break;
				case 2:
					// Set notification sound
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, trackIndex);
						}
					}
					break;
				case 3:
					// Set alarm sound
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_TYPE_ALARM, trackIndex);
						} else {
							requestWriteSettings(RINGTONE_TYPE_ALARM, trackIndex);
						}
					}
					break;
				case 4:
					// Share
					if (showShareMenu) {
						Intent sharingIntent = null;
						String errStr = "";
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String contentText = buildNowPlayingText(audioItem);
								// Falls back to the station name when the built text is empty.
								if (contentText.length() == 0) {
									contentText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, contentText);
							} else {
								errStr = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
							}
						} else {
							errStr = getString(R.string.error_no_playlist);
							Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				case 6:
					// Get and display track info
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							// Put up temporary dialog
							showDialog(DIALOG_TRACK_DETAILS);
						}
					}
					break;
				case 11:
					// Download (play when ready)
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Streams and non-downloadable items are ignored. The request codes of
							// both PendingIntents come from IdGenerator, so successive downloads
							// get distinct PendingIntents instead of replacing one another's
							// extras. The outer intent tells AudioService to play this track index
							// once the download completes. The nested one re-runs the playlist
							// load from DATA_FILENAME.
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								// Request code of the play intent
								final int downloadTrackingId = IdGenerator.nextId();
								final Playlist trackingPlayList = playlist;
								// Holds the track's title; it is sent as the TITLE extra only when
								// non-empty.
								final String trackingDownloadUrl = track.title;
								// Prepare play task
								final Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
								if (trackingPlayList != null) {
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", trackingPlayList.id);
								}
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77460_PlaylistManager.getActionPrefix());
								if (trackingDownloadUrl != null && !trackingDownloadUrl.isEmpty()) {
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackingDownloadUrl);
								}
								final Intent autoPlayLoadIntent = Radio77460_PlaylistManager.createLoadIntent(this, DATA_FILENAME);
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), autoPlayLoadIntent, 0));
								final int pendingFlags = 0;
								final PendingIntent autoPlay = PendingIntent.getService(this, downloadTrackingId, playIntent, pendingFlags);
								if (autoPlay != null) {
									// When the cache service is bound it is called directly.
									// Otherwise the service is started with a DOWNLOAD action that
									// carries the same autoplay PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(track.uri, false, true, autoPlay);
									} else {
										// Start service
										final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
										intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
										intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlay);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					// Download (don't play)
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								// Download without autoplay; this uses the same bound-or-start
								// fallback, with AUTOPLAY false and no play intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(track.uri);
								} else {
									// Start service
									final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
									intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; there is no start-service
						// fallback here.
						if (audioCacheService != null) {
							final AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								audioCacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				case 16:
					// Pause acts only when the service is playing this same playlist and the
					// chosen row is its current track. Auto-play is turned off first so the
					// service does not move on by itself.
					if (audioService != null) {
						if (playlist != null) {
							final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if (playingPlaylist) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if (playingPlaylist) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18:
					// If the row is the playing track, playback stops and its cache size is reset
					// to 0. For any other row only the size is reset, which needs the cache
					// service bound. Rows are redrawn only when one of these happened. The whole
					// case requires a bound audio service.
					if (audioService != null) {
						if (playlist != null) {
							final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if (playingPlaylist) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								// Stop
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
								}
								handled = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
									handled = true;
								}
							}
							if (handled) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					// Delete download
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								// Start service
								final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77460_activity_title);
		// Borrow radio controls
		final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// later looks up.
			controlsViewStub.setInflatedId(View.NO_ID);
			if (controlsViewStub.inflate() == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		// Get play button, if avaialable
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Get pause button, if avaialable
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Get stop button, if avaialable
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Set up recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_ROTATING_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// Get intent
		final Intent intent = getIntent();
		// Launch extras are read only when there is no saved state, so recreating the activity
		// does not replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Load the JSON playlist, or build a new one
		if (!Radio77460_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77460_track_types, R.array.Radio77460_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the expanded list
				final boolean firstRun = !showingTrackInfo && !restoringTrackInfo;
				final long maxAge;
				if (firstRun) {
					maxAge = 86400000L;
				} else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				/**
				 * Use default playlist
				 */
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio77460/radio_playlist_406541_432666_77460";
				final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Radio77460_track_files, R.array.Radio77460_track_titles, R.array.Radio77460_track_descriptions, R.array.Radio77460_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = this.getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			/**
			 * The list was expanded already
			 */
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77460_track_types, R.array.Radio77460_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77460_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Get rotation
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor derive the text color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Get views
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_DETAILS:
				final ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_DETAILS);
						}
					}
				});
				dialog = d;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Create options menu
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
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
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Detach the service so that it can keep running in the background
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive()) {
					String playlistText = audioService.getNowPlayingText();
					// Skips an empty value and the no_track string, so the share text never reads
					// as listening to no track.
					if (playlistText != null && playlistText.length() > 0 && !playlistText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, playlistText);
					}
					AudioItem streamText = audioService.getCurrentItem();
					if (streamText != null && streamText.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += streamText.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sharingIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		final boolean result;
		if (handled) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				/**
				 * Check for a showing dialog
				 */
				if (showingTrackInfo && trackInfoView != null) {
					/**
					 * Fill text fields and restore ScrollView position
					 */
					TextView text;
					View header;
					View line;
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						String hintStr = trackInfoTitle;
						if (hintStr == null || hintStr.length() == 0) {
							hintStr = getString(R.string.track_has_no_title);
						}
						text.setText(hintStr);
					}
					// Artist
					header = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					final String artistName = this.trackInfoArtist;
					if (artistName != null && artistName.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(artistName);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					// Album
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					final String albumName = this.trackInfoAlbum;
					if (albumName != null && albumName.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(albumName);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					// Year
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					final String yearName = this.trackInfoYear;
					if (yearName != null && yearName.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(yearName);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					// Shoutcast
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					final String shoutcastString = this.trackInfoShoutcast;
					if (shoutcastString != null && shoutcastString.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(shoutcastString);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					// Description
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					final String descriptionString = this.trackInfoDescription;
					if (descriptionString != null && descriptionString.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(descriptionString);
							text.setVisibility(View.VISIBLE);
							// Resume scrolling
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the ScrollView has not been laid
								// out yet; scrolling at once would be lost.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			break;
			case DIALOG_TRACK_DETAILS:
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					// Returns false for a null URI or one equal to lastBadHtml; that URI is
					// answered at once with empty info instead of a new network fetch. For
					// example, with lastBadHtml "x" and uri "x", showTrackInfo runs with
					// TrackInfo2.empty().
					if (audioItem.type.isLiveStream()) {
						// Shoutcast stream
						final boolean differentHtml = isNewBadHtml(audioItem.uri);
						final boolean notMarkedHtml = !differentHtml;
						if (notMarkedHtml) {
							showTrackInfo(audioItem, TrackInfo2.empty());
						} else {
							pendingTrackItem = audioItem;
							final StreamInfoTask2 task = new StreamInfoTask2(new Radio77460$15(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					} else {
						pendingTrackItem = audioItem;
						final String urlString = audioItem.uri;
						if (audioItem.isAsset()) {
							final MetadataLoader task = new MetadataLoader(new Radio77460$16(this, audioItem));
							trackInfoTask = task;
							try {
								String dataUrl = urlString;
								// When the playlist has a folder, the asset path is prefixed with
								// it. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3"; with no folder, "a.mp3" is opened as given.
								String assetFolder = playlist != null ? playlist.folder : null;
								boolean hasAssetFolder = false;
								if (assetFolder != null && !"".equals(assetFolder)) {
									hasAssetFolder = true;
								}
								if (hasAssetFolder) {
									dataUrl = assetFolder + "/" + urlString;
								}
								// openFd throws IOException for a missing or compressed asset. The
								// catch then replaces the progress dialog with the item's details.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(dataUrl)});
							} catch (final IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Radio77460$17(this, audioItem));
								}
							}
						} else {
							final StreamInfoTask task = new StreamInfoTask(new Radio77460$16(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[]{urlString});
						}
					}
				} else {
					// No pending item, for example after a restore without one: the progress
					// dialog is removed and a toast is shown.
					if (uiHandler != null) {
						uiHandler.post(new Radio77460$18(this));
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus plStatus = Radio77460_PlaylistManager.getStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * After interruption, restore the activity state
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			/**
			 * Check dialog layouts
			 */
			if (trackInfoView != null) {
				/**
				 * Save scroll position
				 */
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_KEY_START_ROTATING_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			final Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register a listener for broadcasts about playing music started, paused and stopped from AudioService
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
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
		// Register a listener for broadcasts about Save as Ringtone being done
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Register a listener for playlist expanded or persistent file loading
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.ERROR");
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
		if (playlistExpandable && !Radio77460_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int accentColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * These track-info fields are filled by setTrackInfo, read by onPrepareDialog and carried
	 * through the saved bundle. They are package-private so the static helpers below and the
	 * callback classes can reach them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Non-null while a detail fetch is outstanding; clearing it tells onPrepareDialog there is
	 * nothing to fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write made on one thread is seen by reads on another, such as isNewBadHtml on
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * With -1 the text color comes from the toolbar theme, if that attribute resolves; otherwise
	 * the current value is kept. The accent starts as the text color and is replaced by the
	 * theme's accent when the theme resolves. Only the text color is applied, tinting the play,
	 * pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			final int colorSet = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorSet != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorSet));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}
		toolbarAccentColor = toolbarTextColor;
		final int colorSet = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorSet != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorSet), toolbarTextColor);
		}
		TextView textView;
		ImageView imageView;
		
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Builds a title followed by whichever of album, artist and year are non-empty, in that order,
	 * inside parentheses. For example, title "Song", artist "Band" and year "1995" give "Song
	 * (Band, 1995)". Remote items append " " and the URI, and a missing title falls back to the
	 * URI alone. The result is wrapped in the listening_to string, which also happens for a null
	 * item, with an empty name.
	 */
	private String buildNowPlayingText(final AudioItem nowPlayingTrack) {
		String trackName = "";
		if (nowPlayingTrack != null) {
			String title;
			title = nowPlayingTrack.title;
			if (title != null && title.length() > 0) {
				final String albumName = nowPlayingTrack.album;
				final boolean showAlbum = albumName != null && albumName.length() > 0;
				final String artistName = nowPlayingTrack.artist;
				final boolean showArtist = artistName != null && artistName.length() > 0;
				final String yearName = nowPlayingTrack.year;
				final boolean showYear = yearName != null && yearName.length() > 0;
				trackName = title;
				if (showAlbum || showArtist || showYear) {
					trackName += " (";
					if (showAlbum) {
						trackName += albumName;
						if (showArtist) {
							trackName += ", " + artistName;
						}
						if (showYear) {
							trackName += ", " + yearName;
						}
					} else {
						if (showArtist) {
							trackName += artistName;
							if (showYear) {
								trackName += ", " + yearName;
							}
						} else {
							if (showYear) {
								trackName += yearName;
							}
						}
					}
					trackName += ")";
				}
				if (nowPlayingTrack.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += nowPlayingTrack.uri;
				}
			} else {
				final String playlistStreamTitle = nowPlayingTrack.uri;
				if (playlistStreamTitle != null && playlistStreamTitle.length() > 0) {
					trackName = nowPlayingTrack.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}
	
	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so it counts as writable.
	 */
	private boolean canWriteSettings() {
		final boolean result;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
	private boolean cacheFileExists(final String fileName) {
		// False when the cache service is unbound or the name is null or empty; the path itself is
		// resolved by the service.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Precedence: the shown playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Accepts only the three RingtoneManager types and throws for anything else. Every caller here
	 * passes one of those three.
	 */
	private String getTypeLabel(final int ringtoneType) {
		final String typeLabel;
		final int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		typeLabel = getString(stringId);
		return typeLabel;
	}
	
	/**
	 * The mode is applied to the service and the shown list, and its name is persisted under
	 * REPEAT_MODE with a synchronous commit. The options menu passes null, so no toast appears
	 * there.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences settings = getPlaylistPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				final String stateString = mode.name();
				editor.putString(KEY_REPEAT_MODE, stateString);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The mode is set on both the shown list and the service's list, which may be the same object,
	 * so whichever list plays next follows it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playList;
		if (audioService != null) {
			playList = audioService.getPlaylist();
		} else {
			playList = null;
		}
		if (playList != null) {
			playList.shuffleMode = mode;
		}
		final SharedPreferences settings = getPlaylistPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				final String stateString = mode.name();
				editor.putString(KEY_SHUFFLE_MODE, stateString);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// Show message
			showToast(message);
		}
	}
	
	/**
	 * The view is looked up lazily, and calls before the controls are inflated do nothing.
	 */
	private void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when no view exists yet, so the text still reaches the saved
	 * bundle.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * For a real result, the title becomes the item title plus two line breaks and the current
	 * song title, when one is present. A five-line block follows: online or offline status
	 * (nonzero status means online), then current and unique listeners, peak listeners, max
	 * listeners and bitrate. Artist, album and year are blanked so onPrepareDialog hides those
	 * rows.
	 */
	private void setTrackInfo(final AudioItem item, final TrackInfo2 result) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity, so only that exact instance counts as "no
		// result".
		if (result != null && result != TrackInfo2.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * The task and pending fields are cleared at once, which may happen off the UI thread. The
	 * dialog swap is posted to the UI thread: the progress dialog is removed, the fields are
	 * filled, the scroll is reset to 0 and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_DETAILS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * These static helpers give the callback classes access to this activity's package-private
	 * track-info state.
	 */
	static void showLiveTrackInfo(Radio77460 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77460 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77460 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77460 radio) {
		radio.trackInfoScrollY = 0;
	}
	
	/**
	 * Button clicks reach the OnClickListener with the button id, so one listener can branch on
	 * BUTTON_POSITIVE and BUTTON_NEGATIVE. Back or an outside touch reaches the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create().
				show();
	}
	
	/**
	 * Pause shows only when playback is running and the service is playing this list; otherwise
	 * play shows. The stop button is left as it is.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && isPlayingPlaylist();
		/**
		 * Set play/pause button
		 */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		final String eventName;
		final String service = "Radio";
		eventName = service.toLowerCase() + "_" + "event";
		return eventName;
	}
	
	private boolean isNewBadHtml(final String trackUrl) {
		/**
		 * Check whether the same bad data has been reported
		 */
		final boolean newBadHtml = trackUrl != null && !trackUrl.equals(lastBadHtml);
		return newBadHtml;
	}
	
	/**
	 * isSameAs decides the match, so a list reloaded from file can still count as the one the
	 * service plays.
	 */
	private boolean isPlayingPlaylist() {
		/**
		 * Whether the player service is playing the current playlist
		 */
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private static boolean isExternalStorageMounted() {
		final boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isMounted;
	}
	
	/**
	 * PHONE_TYPE_NONE marks a device without a phone radio. If TelephonyManager is unavailable,
	 * the device is treated as having one.
	 */
	private boolean hasCellularService() {
		final TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final boolean wifiOnly = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
		return !wifiOnly;
	}
	
	/**
	 * A private preferences file holding shuffle and repeat modes, separate from the activity's
	 * own getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPlaylistPrefs() {
		final SharedPreferences settings;
		settings = getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}
	
	/**
	 * The default of 0 scrolls to the top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences settings;
		settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int savedFirstVisiblePosition = settings.getInt(PREF_KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedFirstVisiblePosition);
			}
		}
	}
	
	/**
	 * NO_POSITION, for example on an empty list or when no row is fully visible, is stored as 0.
	 * Player state and current index are written only when a list exists.
	 */
	private void saveListState() {
		/**
		 * Save the list position if possible
		 */
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences settings;
			settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_KEY_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and,
	 * for the ringtone type only, a phone radio. Each failure shows a toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type, and its outcome is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void saveRingtone(final int trackIndex, final int ringtoneType) {
		/**
		 * Check if external storage is available
		 */
		final boolean externalStorageAvailable = isExternalStorageMounted();
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						String text;
						text = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						if (!this.hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String userMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The pending fields are set first because the permission answer comes back asynchronously.
	 * The ringtone type doubles as the request code, so onRequestPermissionsResult can map it
	 * back. When the permission is already held, the save runs at once and the pending state is
	 * cleared.
	 */
	private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to the storage, then (re)ask
				String rationaleText = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationaleText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Prompt the user once
										ActivityCompat.requestPermissions(Radio77460.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType
				);
			}
		} else {
			// Permission already granted
			switch (ringtoneType) {
				case RINGTONE_TYPE_RINGTONE:
					saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RINGTONE_TYPE_ALARM:
					saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * The positive button opens the system write-settings page for this package; the answer
	 * returns to onActivityResult as REQUEST_WRITE_SETTINGS. Every other outcome clears the
	 * pending request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		final String rationaleText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationaleText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User declined
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent promptIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								promptIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								startActivityForResult(promptIntent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// User declined
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}
	
	/**
	 * If the menu item does not exist yet, the flag stays true so onCreateOptionsMenu can start
	 * the spinner later.
	 */
	private void showRefreshProgress() {
		boolean needProgress;
		needProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		startProgressWhenReady = needProgress;
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Acts only when the service is playing this list. The title is resynced only when
	 * trackTitleView is null, as after onStop or playTrack. Existing updater callbacks are removed
	 * before posting, so only one one-second chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Update title, time and buttons
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					// Sync track title
					setTrackTitle(audioService.getNowPlayingText());
				}
				int secs = audioService.getPosition();
				// Initialize time view
				if (secs != -1) {
					String timeText = TimeFormatter.format(secs);
					setTimeText(timeText);
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Continue to update track progress
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				// Initialize time view
				setTimeText("0:00");
			}
			// Initialize play/pause buttons
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The row comes from the adapter, so nothing happens without an adapter or a row at that
	 * index. trackTitleView is nulled so the next updatePlaybackUi resyncs the title. If the
	 * service is not bound, the same PLAY intent is used to bind, and onServiceConnected then
	 * refreshes the UI.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Play track now
		AudioItem track;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(index);
		} else {
			track = null;
		}
		if (track != null) {
			if (audioService != null) {
				// Set play list
				audioService.setPlaylist(playlist);
				// Set player type
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// Get intent
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Pass requested index
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
				// Send intent
				startService(intent);
				trackTitleView = null;
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.action.LOAD", null, this, Radio77460_PlaylistManager.class);
		final String dataFilename = DATA_FILENAME;
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", dataFilename);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The manager is seeded with an expander-built list carrying the asset path, the modes and the
	 * owner class, plus the ids of the four resource arrays. SAVE_AFTER_EXPANDING makes it write
	 * DATA_FILENAME. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		final Intent intent;
		intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio77460_PlaylistManager.class);
		Playlist.PlaylistExpander dataExpander;
		dataExpander = new Playlist.PlaylistExpander(this);
		dataExpander.path = "Radio77460/radio_playlist_406541_432666_77460";
		dataExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		dataExpander.shuffleMode = getShuffleMode();
		dataExpander.repeatMode = Playlist.RepeatMode.OFF;
		dataExpander.ownerClassName = this.getClass().getName();
		Radio77460_PlaylistManager.setCurrentPlaylist(dataExpander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77460_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77460_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77460_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77460_track_types);
		final String dataFilename = DATA_FILENAME;
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", dataFilename);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * The list is handed over through the manager's static setter before the service starts, so
	 * the SAVE action finds it there.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.action.SAVE", null, this, Radio77460_PlaylistManager.class);
		final String dataFilename = DATA_FILENAME;
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", dataFilename);
		Radio77460_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * If the service's list matches the shown one, only the player state is copied. If the service
	 * plays an unrelated list, the method returns and leaves the service untouched. Otherwise the
	 * current track is located in the loaded list, first by item and then by URI, and that index
	 * is kept. The service is then switched to the loaded list.
	 */
	private void syncPlaylist(final Playlist loadedPlayList) {
		/**
		 * Keep the playing position when the service is playing the same list
		 */
		if (audioService != null && loadedPlayList != null) {
			final Playlist activePlayList = audioService.getPlaylist();
			if (activePlayList != null) {
				Playlist.prepare();
				if (!activePlayList.matches(playlist)) {
					if (!activePlayList.isSameAs(loadedPlayList)) {
						return;
					}
					int activeIndex = activePlayList.getCurrentIndex();
					// Relocation is needed when the service has no index or its indexed item
					// differs from what it is actually playing.
					if (activeIndex == -1 || !AudioItem.areSame(activePlayList.getItem(activeIndex), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							activeIndex = loadedPlayList.indexOf(audioItem);
							if (activeIndex == -1) {
								activeIndex = loadedPlayList.indexOf(audioItem.uri);
							}
						} else {
							activeIndex = -1;
						}
					}
					if (loadedPlayList.isValidIndex(activeIndex)) {
						loadedPlayList.setCurrentIndex(activeIndex);
					}
				}
				loadedPlayList.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlayList);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * The adapter is created once and later only given the new list. The scroll position is
	 * restored before any auto-play is considered.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77460));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Restore play state
			if (autoPlayTrackIndex >= 0) {
				final boolean useLoadedList = playlist.isSameAs(audioService.getPlaylist());
				// && binds before ||, so auto-play runs when the service is stopped, or when it is
				// paused on some other list. For example, paused on this same list means no
				// auto-play.
				if (audioService.isStopped() || audioService.isPaused() && !useLoadedList) {
					playTrack(autoPlayTrackIndex);
				}
				// Clear start request
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				final boolean useLoadedList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !useLoadedList) {
					playTrack(0);
				}
			} else {
				// With no request pending, the method returns without clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Ids for the legacy showDialog and onCreateDialog pair.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_DETAILS = 3;
	
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * These values are also the storage permission request codes and the context-menu groups 1 to
	 * 3.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;
	
	/**
	 * Keys in the activity's own getPreferences file, written by saveListState.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_LIST_INDEX = "listIndex";
	
	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77460.PlaylistManager.action.EXPAND";
	/**
	 * Keys in the getPlaylistPrefs file, holding the enum names of the modes.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * The file used by load, expand, save and the autoplay reload intent alike.
	 */
	private static final String DATA_FILENAME = "Radio77460_playlist.json";
	
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_START_ROTATING_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Handles PlaylistManager results for this activity's list. A loaded or expanded list replaces
	 * the shown one, keeps the current repeat mode with the current shuffle mode, and is synced into the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Synchronize AudioService
				final boolean usingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio77460_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					// Save loaded file
					savePlaylistFile();
					// Restore playing
					if (usingService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Restore play, pause and stop buttons
					updatePlaybackUi();
					// Restore paused state
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the list
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Synchronize AudioService
				final boolean usingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio77460_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					// Restore playing
					if (usingService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.zalrabex.music90s.radio.Radio77460.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
					// stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	protected class AudioCacheServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The service instance comes from the binder's reference. Its current file is set
			// before the per-screen cache file is preloaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77460_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flags are reset; audioCacheService still points at the old instance.
			audioCacheBound = false;
			audioCacheRef = null;
		}
	}
	
	/**
	 * Reconciles cache records with the files on disk and with playback, then returns whether
	 * anything changed. onPostExecute redraws the rows only for a true result that was not
	 * cancelled. The loops check isCancelled on every track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77460 radio;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				final boolean cellularConnected = NetworkState.isConnected();
				final boolean downloadConnected = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					final boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					final AudioItem playingTrack = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int n = radio.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track;
						track = radio.playlist.getItem(i);
						if (track != null) {
							final String url = track.uri;
							final boolean isPlayingTrack = track.isSameAs(playingTrack);
							/**
							 * Check for inconsistencies
							 */
							if (radio.audioCacheService.hasItem(url)) {
								// See whether the cache file still exists
								final CacheItem cItem = radio.audioCacheService.getCacheItem(url);
								// A record marked cached is unmarked when its file is gone or when
								// NetworkState.isConnected() is false. A DOWNLOADED record that is
								// not yet flagged gets the flag when its file exists and the
								// network check passes; otherwise it is reset to NONE.
								if (cItem.cached) {
									// A record marked downloaded is unmarked when its file is gone
									// or when NetworkState.isConnected() is false.
									if (!(cellularConnected && radio.cacheFileExists(cItem.fileName))) {
										radio.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cellularConnected && radio.cacheFileExists(cItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, true);
									} else {
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state;
								state = cItem.state;
								// A QUEUED downloadable, non-stream track starts downloading once
								// downloads are allowed. A PLAYING or STREAMING record that is not
								// the service's current track is marked STOPPED.
								if (downloadConnected && state == CacheItem.CacheState.QUEUED) {
									/**
									 * Request a download start when connected
									 */
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isPlayingTrack)) {
									radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while audio runs,
							// or PAUSED. A stopped player leaves it unchanged through continue.
							if (playingPlaylist && isPlayingTrack) {
								CacheItem.CacheState state;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file and flag consistency is checked, and any
					// track that needed a correction sets changed.
					final int n = radio.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track;
						track = radio.playlist.getItem(i);
						if (track != null) {
							final String url = track.uri;
							/**
							 * Check for inconsistencies
							 */
							if (radio.audioCacheService.hasItem(url)) {
								// See whether the cache file still exists
								final CacheItem cItem = radio.audioCacheService.getCacheItem(url);
								if (cItem.cached) {
									if (cellularConnected && radio.cacheFileExists(cItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(url, false);
								} else {
									if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cellularConnected && radio.cacheFileExists(cItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, true);
									} else {
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					AudioCacheService audioCacheService = radio.audioCacheService;
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object o) {
			// The Boolean returned by doInBackground is unboxed here, so the result must not be
			// null.
			final Boolean result = (Boolean) o;
			if (!isCancelled() && result && radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Ignore messages not related to the active playlist
			if (!isPlayingPlaylist()) return;
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// Support player start, pause and stop
				final String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							// Preparing shows the pause button at once, stops blinking and zeroes
							// the seek bar and the time.
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Refresh buttons
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// 0 time
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// 0 time
						setTimeText("0:00");
						// Refresh buttons
						updatePlayButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing restarts the one-second updater through updatePlaybackUi and
						// ends any blinking left over from a pause.
						updatePlaybackUi();
						// Make time and progress show
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// Refresh buttons
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position drives both the seek bar and the formatted time; a
					// missing extra counts as 0.
					final int p = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					String timeText = TimeFormatter.format(p);
					setTimeText(timeText);
				} else {
					final int p = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(p);
					setTimeText(timeText);
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				/**
				 * Display a track title
				 */
				setTrackTitle(nowPlayingText);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				final String errorDescription = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				// The error message replaces the title; a missing message leaves the title
				// unchanged.
				if (errorDescription != null) {
					setTrackTitle(errorDescription);
				}
			}
		}
	}
	
	class AudioServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				// Restore paused state
				if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				/**
				 * Load the service's playlist if it is available
				 */
				final Playlist loadedList = audioService.getPlaylist();
				boolean syncingPlaylist = false;
				if (loadedList != null && loadedList.size() != 0) {
					syncingPlaylist = playlist.isSameAs(loadedList);
					if (syncingPlaylist) {
						playlist = loadedList;
						// Restore player type
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedList);
						}
					}
				} else {
					syncingPlaylist = false;
					// Preserve list shown and let the user choose whether to play and what
					audioService.setPlaylist(playlist);
					// Restore player type
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrackIndex >= 0) {
					// Play the specified track
					playTrack(autoPlayTrackIndex);
					// Clear start request
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	}
}
