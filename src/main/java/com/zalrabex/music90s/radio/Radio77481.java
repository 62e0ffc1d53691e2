/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a playlist manager service loads, expands and saves the list and a cache
 * service handles downloads. onCreate builds or requests the playlist, onStart binds the audio
 * service and registers three local broadcast receivers, and onStop saves, unbinds and unregisters
 * them again. The service connection and the receivers keep the shared playlist, the title and
 * time views and the play/pause buttons in step with the service. Track context menu actions are
 * dispatched by group id; ringtone-style actions pass through a write-settings step and a
 * storage-permission step, with permissionRequestCode and permissionTrackIndex carrying the
 * pending request between them. Track info goes from a progress dialog, through a background task,
 * into an info dialog whose fields survive recreation through the saved instance state.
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

public class Radio77481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable is the only place here that asks it anything,
	 * passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means no station is chosen yet; onCreate replaces it with StationNames' default index,
	 * and the share paths use it for fallback text.
	 */
	int stationId = -1;

	/**
	 * The pending ringtone/notification/alarm request and the row it targets. -1 means none. They
	 * are set by requestWriteSettingsPermission and requestStoragePermission, and reset to -1
	 * after each outcome, so a late callback finds nothing to act on.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Radio77481.TrackCacheSyncTask cacheTask;
	private PendingLoader cacheMonitor;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls again with the toolbar's action colour.
	 */
	private int themeColor = -536870913;
	private int themeAltColor = -536870913;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is set in onServiceConnected. serviceBinding is set just before bindService,
	 * and together they stop onStart from binding twice. onStop clears both, but only while bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Written only by cacheServiceConnection.
	 */
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Restored from the saved state; when true, onRestart re-syncs with the playlist manager and
	 * onStop asks it to save.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList or the service connection plays track 0 and then clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean pausedForConfigChange;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time text between visible and invisible, so repeated runs make it blink
	 * while playback is paused; every stop of the blinker is followed by forcing the view visible
	 * again, so it never stays hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it. It is kept across recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from playlist
	 * expandability in onCreate.
	 */
	private boolean needRefreshAction;

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotationValue = -1;
	/**
	 * Row to play once both the playlist and the service are ready, taken from the launching
	 * intent's "AutoPlayTrack" extra; -1 means none. It is consumed once by refreshList or the
	 * service connection.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, saved and re-applied on recreation even when the title
	 * view was missing.
	 */
	private String statusText;

	/**
	 * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it from the trackInfo* strings
	 * below, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value makes the progress dialog start a fetch
	 * in onPrepareDialog, and it is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri equal to this value is not fetched again; isNewHtml compares against it and the
	 * dialog shows empty info instead. Marked volatile so a write made on another thread is seen
	 * here.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be on screen; the OK button and cancel clear it, and it is
	 * saved so the dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Radio77481_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int actionColor) {
		// -1 keeps the current toolbar colour. Otherwise it is stored and also painted behind the
		// playback controls.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// applyThemeColors treats -1 as "derive the colour from the toolbar theme".
		applyThemeColors(actionColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen. If the permission was granted and a
		// request is still pending, the flow continues with the storage permission step; otherwise
		// the pending request is dropped. super runs in every case.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist also checks that audioService is non-null, so the
				// service calls on this branch cannot see null.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						// The adapter reads the playlist's current index, so a redraw is needed to
						// move the highlighted row.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle between the two modes; setPlaybackOrder applies the change to both lists,
				// persists it and shows the toast.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast; for
				// example, a list at ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs.
				Playlist.RepeatMode repeat = Playlist.repeatModeOf(playlist);
				switch (repeat) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		// The item id carries the playlist index set in onCreateTrackContextMenu. -1 is handed to the
		// base class.
		if (listIndex != -1) {
			// The group id selects the action. onCreateTrackContextMenu adds group 6 (track info)
			// and groups 1 to 4 (ringtone, notification, alarm, share); the cache and playback
			// groups 11 to 19 are handled here too, and any other group falls through to the base
			// class.
			int group = item.getGroupId();
			if (group != 6) {
				Intent intent = null;
				switch (group) {
					case 1: {
						if (ringtoneMenuEnabled) {
							// canWriteSettings is true below Android M, so older devices go
							// straight to the storage permission step.
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_RINGTONE, listIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_RINGTONE, listIndex);
							}
						}
						break;
					}
					case 2: {
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_NOTIFICATION, listIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_NOTIFICATION, listIndex);
							}
						}
						break;
					}
					case 3: {
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_ALARM, listIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_ALARM, listIndex);
							}
						}
						break;
					}
					case 4: {
						if (shareMenuEnabled) {
							if (playlist != null) {
								// Share text is built from the selected row rather than from the
								// track that is playing.
								AudioItem audioItem = playlist.getItem(listIndex);
								if (audioItem != null) {
									String text = describeNowPlaying(audioItem);
									if (text.length() == 0) {
										text = getString(R.string.listening_to, StationNames.getName(this, stationId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									String message = getString(R.string.error_could_not_get_selected_item);
									Toast.makeText(this, message, Toast.LENGTH_LONG).show();
								}
							} else {
								String message = getString(R.string.error_no_playlist);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					case 11: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							// Only downloadable items that are not live streams can be cached and
							// then played.
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
								// Two PendingIntents are built: one that plays this row through
								// AudioService, and one that reloads the playlist JSON through the
								// playlist manager, which is carried inside the play intent. Each
								// gets its own IdGenerator request code.
								int requestCode = IdGenerator.nextId();
								Playlist thePlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", listIndex);
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
								if (thePlaylist != null) {
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", thePlaylist.id);
								}
								// The manager's action prefix and the playlist id go with the play
								// intent, together with the title when it is non-empty.
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77481_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()) {
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
								}
								Intent loadIntent = Radio77481_PlaylistManager.createLoadIntent(this, "Radio77481_playlist.json");
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								// The play PendingIntent is handed to the cache download so
								// playback can start once the file is fetched.
								PendingIntent playStream = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playStream != null) {
									// A bound cache service takes the request directly; without
									// one, the request goes in as a start intent carrying the same
									// uri, the autoplay flag and the play PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playStream);
									} else {
										// the cache service is not running, so it is started with the download request
										Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playStream);
										startService(downloadIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: {
						// Same eligibility as group 11, but the file is only downloaded, with no
						// autoplay.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									// the cache service is not running, so it is started with the download request
									Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									audioCacheService.downloadFile(audioItem.uri);
								}
							}
						}
						break;
					}
					case 13: {
						// Cancelling needs the bound cache service; without one nothing happens.
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					// Both groups play the chosen row, exactly as a tap on the row does.
					case 14:
					case 15: {
						playTrack(listIndex);
						eventName();
						getActivityTitleForAnalytics();
						break;
					}
					case 16: {
						// Acts only when the row is the current track of the list the service is
						// playing, so pausing a row that is not playing has no effect.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					}
					case 17: {
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					}
					case 18: {
						// When the row is the service's current track, playback is stopped first.
						// In both cases the cached size recorded for the row's uri is reset to 0,
						// and the list is redrawn only if something changed.
						if (audioService != null && playlist != null) {
							boolean listChanged = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
								}
								listChanged = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
								listChanged = true;
							}
							if (listChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case 19: {
						if (playlist != null) {
							// Deletes the cached copy, through the bound service when there is one
							// and through a DELETE start intent otherwise.
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								if (audioCacheService == null) {
									// the cache service is not running, so it is started with the delete request
									Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								} else {
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(item);
				}
			} else {
				// Group 6 only stores the item and opens the progress dialog; onPrepareDialog for
				// that dialog starts the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				return true;
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores saved fields, then gets the playlist in one
		// of three ways: it asks the manager to load the saved JSON for an expandable list, builds
		// the list from resource arrays at once for a fixed one, or, while the manager is already
		// busy, waits for its broadcast.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77481_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root view.
			stub.setInflatedId(View.NO_ID);
			// With no inflated contents the stub is hidden so it takes no space.
			View contents = stub.inflate();
			if (contents == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated radio_controls layout, so they can be found only after
		// the stub has been inflated above.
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
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list is laid out vertically by a LinearLayoutManager kept in a field, so its scroll
		// position can be saved and restored later.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			// Chained assignment: the saved flag goes into both the field and the local, and a
			// pending item also counts as restored track info.
			restoredTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Re-applies the last title so the controls show it before the service reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is sent; the result
		// arrives through PlaylistManagerReceiver.
		if (! Radio77481_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77481_track_types, R.array.Radio77481_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000); the value goes to the manager as
				// MAX_AGE_MILLISECS, and a track info dialog that was showing or being fetched
				// sends 0 instead.
				long maxAge = 86400000;
				if (showingTrackInfo || restoredTrackInfo) {
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio77481/radio_playlist_406541_432666_77481";
				// A fixed playlist takes its files, titles, descriptions and types from resource
				// arrays, with repeat OFF and the current playback order.
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Radio77481_track_files, R.array.Radio77481_track_titles, R.array.Radio77481_track_descriptions, R.array.Radio77481_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation both flags come from the saved state
				// instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77481_track_types, R.array.Radio77481_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77481_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotationValue = display.getRotation();
		}
		// -1 makes applyThemeColors read the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the pending item cleared so no result is applied once the
		// activity is gone. Unbinding the service happens earlier, in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// While the service is active, the share text uses its now-playing text, skipping
				// the no_track placeholder, followed by the item's uri when the item is remote.
				// For example "Song" and a remote item give listening_to("Song") + " " + uri.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(this.getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeNowPlaying(currentItem);
				}
				// An empty text falls back to the station name, so the share intent always carries
				// some text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				selected = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items are handled only when a playlist exists; without one they fall
				// through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selected = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selected = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selected = true;
				}
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
				break;
			case R.id.refresh: {
				// The scroll position is stored before expanding, so the refreshed list reopens at
				// the same row.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				selected = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				selected = true;
				break;
			}
		}
		return selected || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Stores the scroll position, the player state and the current track in the activity's
		// preferences.
		super.onPause();
		saveListPosition();
		pausedForConfigChange = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh that began before this menu existed starts its progress indicator now, on
			// the item just found.
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument overload, passing false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PROGRESS_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog so it is
				// rebuilt fresh next time; with no task running, the cancel changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear the flag, so a later recreation does
								// not bring the dialog back.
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
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty title shows the track_has_no_title text instead.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted because the ScrollView has not been laid out
								// yet for the new text; a direct scrollTo would have no content
								// height to scroll in.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_PROGRESS_TRACK_INFO: {
				final AudioItem initialItem = pendingTrackItem;
				if (initialItem != null) {
					// Live streams use StreamInfoTask2 unless the uri equals lastBadHtml, in which
					// case empty info is shown at once without a fetch.
					if (initialItem.type.isLiveStream()) {
						if (isNewHtml(initialItem.uri)) {
							pendingTrackItem = initialItem;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio77481$15(this, initialItem));
							trackInfoTask = task;
							task.execute(new String[]{initialItem.uri});
							break;
						} else {
							showTrackInfo(initialItem, TrackInfo2.empty());
							break;
						}
					} else {
						pendingTrackItem = initialItem;
						// Asset items read their tags with MetadataLoader from an asset file
						// descriptor; any other item goes to StreamInfoTask with its uri.
						if (initialItem.isAsset()) {
							MetadataLoader task = new MetadataLoader(new Radio77481$16(this, initialItem));
							trackInfoTask = task;
							try {
								String theFile = initialItem.uri;
								// Without a loaded playlist no folder is prefixed. An asset path gets
								// the playlist folder prefixed, for example folder "music" and uri
								// "a.mp3" open "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ! "".equals(folder)) {
									theFile = folder + "/" + theFile;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(theFile)});
								return;
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio77481$17(this, initialItem));
								}
								return;
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(new Radio77481$16(this, initialItem));
							trackInfoTask = task;
							task.execute(new String[]{initialItem.uri});
							break;
						}
					}
				} else {
					// With no pending item there is nothing to fetch. The dialog removal and a toast are
					// posted so they run after this prepare call has returned.
					if (handler != null) {
						handler.post(new Radio77481$18(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public void onTrackClick(int listIndex) {
		// Negative indexes are ignored, so nothing is played.
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "radio_event": "Radio" lowercased is "radio", and "_event" is appended.
	 */
	private static String eventName() {
		String country = "Radio";
		return country.toLowerCase() + "_event";
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneSupport()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77481_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylistWithMaxAge(maxAge);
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
		pausedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The keys written here must match those read in onCreate, including "LastBad7Html" and
		// "GettingTrackInfo".
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			// The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not already running.
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Radio77481_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
		// Dropping the cached views makes the next setTrackTitle and progress update look them up
		// again, and a null trackTitleView makes updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private String describeNowPlaying(AudioItem item) {
		// Builds "title (album, artist, year)" using only the parts present, then adds the uri for
		// remote items. For example title "Song", album "A" and year "1999" give "Song (A, 1999)".
		// Without a title the uri alone is used, and a null item gives an empty string. The result
		// always goes through the listening_to format.
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				track = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					track = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's state, returning whether anything changed; onPostExecute redraws the list when
	 * it did. The activity field must be set before execute.
	 */
	final class TrackCacheSyncTask extends AsyncTask {

		Radio77481 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// An item counts as cached only if NetworkState.isConnected() is true and its file
				// exists, so the cached flag is cleared whenever either check fails.
				final boolean cellularDataOK = NetworkState.isConnected();
				final boolean wifiOK = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Player-state updates apply only when the service is playing this same
					// playlist; otherwise an empty item stands in for the current item.
					boolean updatePlayerState = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = updatePlayerState ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks isCancelled each time, so cancelling in onStop stops it
					// between items.
					for (int position = 0; position < count && ! isCancelled(); position ++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							final String itemLocation = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasItem(itemLocation)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
								if (cacheItem.cached) {
									final boolean clearFlag = ! (cellularDataOK && activity.cacheFileExists(cacheItem.fileName));
									if (clearFlag) {
										activity.audioCacheService.setItemFlag(itemLocation, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = cellularDataOK && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(itemLocation, true);
									} else {
										activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when
								// NetworkState.isDownloadAllowed() is true, and only for
								// downloadable items that are not live streams.
								if (wifiOK && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else {
									// Any PLAYING or STREAMING entry that is not the service's
									// current item is marked STOPPED, so only one row shows as
									// active.
									if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! updatePlayerState || ! isCurrentItem)) {
										activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing is written
							// otherwise.
							if (updatePlayerState && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the cached flags are reconciled; no player
					// state is written.
					final int count = activity.playlist.size();
					for (int position = 0; position < count && ! isCancelled(); position ++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							final String itemLocation = audioItem.uri;
							if (activity.audioCacheService.hasItem(itemLocation)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
								if (cacheItem.cached) {
									final boolean clearFlag = ! (cellularDataOK && activity.cacheFileExists(cacheItem.fileName));
									if (clearFlag) {
										activity.audioCacheService.setItemFlag(itemLocation, false);
									} else {
										// A cached flag that is still valid skips the changed
										// mark, so no redraw is triggered for it.
										continue;
									}
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = cellularDataOK && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(itemLocation, true);
									} else {
										activity.audioCacheService.setItemStatus(itemLocation, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The doInBackground result is a boxed Boolean; a cancelled task or a missing list
			// skips the redraw.
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77481_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears cacheMonitor; audioCacheService itself keeps its last value.
			cacheMonitor = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist theAudioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this activity's list with
				// autoplay off.
				if (theAudioPlaylist == null || theAudioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(theAudioPlaylist)) {
					playlist = theAudioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(theAudioPlaylist);
					}
				}
				// A specific auto-play row wins over the generic pending flag; both are consumed
				// once here.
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
			// Only serviceBound is cleared; serviceBinding stays as it was until onStop.
			serviceBound = false;
		}
	};

	/**
	 * Updates the seek bar and time text from the service position once per second. It reposts
	 * itself only while the service is playing, so it stops by itself on pause or stop; -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				int currentTime;
				if (seekBar != null) {
					currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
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
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * broadcasts about another list leave the screen alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
					intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
					// valueOf needs the extra to be an exact PlaybackState name; a null or unknown
					// string throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) Radio77481.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stop clears the title, unless it already shows the no_track text.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// While paused only the blinker runs; the progress updater stops reposting
						// because the service is no longer playing.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						default: {
							break;
						}
					}
					// After any state change the list is redrawn so each row shows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing extra counts as position 0.
						int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, any new text is replaced by a
					// blank unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update for a track change
				} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line, and only when the broadcast carries a
					// message.
					String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap, so it compares the service's list with the old
				// playlist: true when the service has no list or has the same one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist thePlaylist = Radio77481_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					// A loaded list keeps the current repeat mode and gets the order from getPlaybackOrder,
					// whatever values were stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncs the service, rebuilds the adapter, and saves the adopted list straight
					// away.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load, for example no saved file, falls back to a full expansion.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist thePlaylist = Radio77481_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops whether or not a new playlist came with the broadcast.
				stopRefreshProgress();
			} else if ("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to update after saving
			} else if ("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	// hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list no longer matches this screen's playlist field and is not the same
		// list as newPlaylist, the method returns without handing anything over. Otherwise the
		// current track is carried into newPlaylist, the service's player state is copied, and the
		// list goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if the item there is the item it is
					// playing. Otherwise that item is looked up in the new list, first as an item
					// and then by uri. For example, if index 3 no longer holds the playing item
					// and the item is found at 5, the new list's index becomes 5.
					int currentEpisodeIndex = servicePlaylist.getCurrentIndex();
					if (currentEpisodeIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentEpisodeIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentEpisodeIndex = newPlaylist.indexOf(item);
							if (currentEpisodeIndex == -1) {
								currentEpisodeIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentEpisodeIndex = -1;
						}
					}
					// An index that was not found is -1 and is invalid, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentEpisodeIndex)) {
						newPlaylist.setCurrentIndex(currentEpisodeIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with a null or empty name; otherwise it checks
		// the path that the service builds for the name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void loadPlaylistWithMaxAge(long maxAge) {
		// Asks the manager to load the JSON file when it is no older than maxAge. The answer comes
		// back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.action.LOAD", null, this, Radio77481_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77481_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// The manager's current playlist is seeded with an expander-built list that has no tracks
		// added, carrying the name, playback order, repeat OFF and owner class; the intent passes
		// the resource array ids so the manager adds the tracks. SAVE_AFTER_EXPANDING is set, and
		// progress shows until EXPANDED or ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77481_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio77481/radio_playlist_406541_432666_77481";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio77481_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77481_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77481_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77481_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77481_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77481_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77481.PlaylistManager.action.SAVE", null, this, Radio77481_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77481_playlist.json");
		// The list travels through the manager's static current playlist, set here just before the
		// SAVE request is sent.
		Radio77481_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyThemeColors(int accentColor) {
		// -1 takes the text colour of the toolbar theme; a theme id of 0 leaves the previous
		// colour. The alternate colour starts equal to it and is replaced by the theme's accent
		// colour when a theme exists. The colour then tints play, pause and stop and colours the
		// title and time text.
		if (accentColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context color = ThemeUtils.getThemedContext(this, theme);
				themeColor = ThemeUtils.getTextColor(color);
			}
		} else {
			themeColor = accentColor;
		}
		themeAltColor = themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes go into the file named by CLASS_NAME, apart from the
		// getPreferences file that holds the list position.
		SharedPreferences prefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		return prefs;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is known and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
		// The mode is written to both lists, which may be the same object after the service
		// connection adopts it, then persisted; callers that pass a null or empty message get no
		// toast.
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = order;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// The mode comes from the local playlist, else from the service, else it stays SEQUENTIAL.
		boolean shuffleMode = false;
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (! shuffleMode) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the repeat mode through its setter and the local list through its
		// field, and the choice is then persisted under PREFS_KEY_REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void playTrack(int position) {
		// The index is set before the adapter is asked for the item. Without a service or an item
		// only the index moves and nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes updatePlaybackUi rewrite the title for the new track.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is also used to bind, so
			// onServiceConnected refreshes the UI later.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void startRefreshProgress() {
		// without a menu item yet, progress starts once the options menu is created
		boolean startLater = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared too, so a later menu creation does not restart progress.
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Acts only while the service is playing this playlist. The title is set when no title
		// view is cached, and the updater is removed before being posted, so only one chain of
		// updates runs at a time.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use and later just receives the new playlist; the scroll
		// position is restored afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77481));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// music already playing on this list is not restarted. The request is consumed
				// either way; for example, autoPlayTrack 2 while the same list is paused just
				// clears it.
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						// playerState and currentTrack are written here, but restoreListPosition
						// reads only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		// Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when
		// nothing was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleTrack = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleTrack);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found, so onSaveInstanceState still
		// keeps it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only while the service is playing this playlist, and play otherwise, so
		// exactly one of the two is visible.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and phone support for the ringtone type. Each failure shows its own toast; the work
		// itself goes to SetRingtoneService with the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (! hasPhoneSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		// Compares the storage state with MEDIA_MOUNTED, so any other state, including mounted
		// read-only, counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the pending request, then asks the user to confirm. OK opens the system
		// write-settings screen for this package, and the result arrives in onActivityResult; any
		// other button or a cancel drops the request.
		this.permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Runtime write-settings permission exists from API 23 (M); earlier versions count as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// With the permission already granted the action runs at once and the pending request is
		// cleared. Otherwise a rationale dialog or the system prompt follows, and
		// onRequestPermissionsResult continues the flow using the stored row.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored code is the same REQUEST_* value, so the result
								// reaches the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio77481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_RINGTONE: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display strings used in toasts; any other type
		// throws IllegalArgumentException.
		int what;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				what = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				what = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				what = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(what);
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so callers tell OK from cancel by the which
		// argument.
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okButtonListener)
				.setNegativeButton(android.R.string.cancel, okButtonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// One Toast instance is reused, with its text updated before each show; null or empty
		// messages are ignored.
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

	private boolean hasPhoneSupport() {
		// A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE is treated as a
		// device without a phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showTrackInfo(final AudioItem forItem, final TrackInfo2 trackInfo) {
		// Clears the fetch state at once, then posts the UI work: it removes the progress dialog,
		// fills the trackInfo* fields and shows the info dialog with the scroll reset to 0.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					String title;
					String shoutcast = "";
					// Compared by identity with TrackInfo2.empty(), so any other object counts as
					// real info.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, two line
						// separators, then the song, for example "Station\n\nSong"; the five
						// stream lines report status, listeners, peak, maximum and bitrate.
						title = trackInfo.getSongTitle().length() > 0 ? forItem.title + newLine + newLine + trackInfo.getSongTitle() : forItem.title;
						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
									getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
									getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
									getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
									getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						title = forItem.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = forItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Static entry points that let code in this package reach the private track-info method and
	 * fields of a given activity.
	 */
	static void showLiveTrackInfo(Radio77481 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77481 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77481 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77481 radio) {
		radio.trackInfoScrollY = 0;
	}

	private boolean isNewHtml(String html) {
		// A null uri counts as not new, and so does the uri stored in lastBadHtml.
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Used as the SharedPreferences file name by getPrefs.
	 */
	private static final String CLASS_NAME = "com.zalrabex.music90s.radio.AudioActivity";
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
	/**
	 * Result code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These request codes also go to ActivityCompat.requestPermissions, so they come back in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Keys under which the playback order and repeat mode are stored by name.
	 */
	private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

}
