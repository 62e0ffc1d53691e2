/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping buttons, title, time label and seek bar in step with the service's local
 * broadcasts. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio81527_PlaylistManager, whose broadcasts swap the new playlist in and reconcile
 * it with the one the service holds. Most playback updates apply only while
 * isCurrentPlaylistPlaying() holds, that is, while the service holds a playlist that isSameAs this
 * one. Context-menu actions lead to ringtone setting (through permission steps remembered in
 * pendingRequestCode and pendingPermissionCode), sharing, cache downloads and a two-dialog
 * track-info flow.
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

public class Radio81527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and dropped in onStop, so it only runs
	 * while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so playback started from another
			// screen never rewrites this screen's title, time or buttons.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum constant's name; a name that matches no constant
				// makes valueOf throw, and a missing extra throws as well.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, blinking stops and both the seek bar and the label go back to 0:00.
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
					// The title is cleared unless it already shows the no-track text, so that
					// message stays visible after a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// updatePlaybackState also restarts the one-second progressRunnable loop that
					// moves the time label while playing.
					case Playing:
						updatePlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused the time label blinks through blinkTask until a later state
					// calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row can show the item's new
				// playback state; recyclerView is set in onCreate before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the label; once onStop has
				// dropped the seek bar, only the label moves.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the no-track string; non-empty text is blanked
				// while the service is stopped, unless the title already shows the no-track
				// string.
				String trackText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				if ((trackText == null) || (trackText.length() == 0)) {
					trackText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							trackText = "";
						}
					}
				}

				setTrackTitle(trackText);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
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
	 * Handles the playlist manager's results: a loaded file replaces the playlist, a missing or
	 * stale file triggers expansion, an expansion replaces the playlist, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The new playlist is handed to the service only when the service has no playlist
				// or holds one that isSameAs the current one, so playback of another playlist is
				// never replaced.
				boolean trySync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
						trySync = true;
					}
				}
				// A loaded playlist gets the current repeat and shuffle modes, whatever
				// was stored in the file.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				// Read before playlist is replaced, so the new playlist inherits the shuffle mode
				// currently in use.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes its result through this static holder; when it is null the
				// current playlist stays and nothing else in this branch runs.
				Playlist loadedPlaylist = Radio81527_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciles the service's playlist with the new one so the current track
					// index carries over before the list is redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A playlist loaded from file is written back at once, with the current modes
					// applied.
					savePlaylist();
					if (trySync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackState();
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt from the resource arrays, and the
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that no save is started here, since
				// expandPlaylist already asks the manager to save after expanding.
				boolean trySync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
						trySync = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio81527_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (trySync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the spinner that expandPlaylist started through showRefreshAction.
				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the spinner; a status name that
				// matches no PlaylistStatus constant makes valueOf throw.
				String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Binding callbacks for AudioService; the connection is bound in onStart or playTrack and
	 * unbound in onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; audioService may still be null after
			// this line, which is why every use below checks it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackState();
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			// Reconciles playlists: if the service holds a non-empty playlist that isSameAs this
			// one, the activity adopts the service's instance so both share one index and state;
			// if the service's playlist is empty or missing, this one is handed over; a different
			// non-empty playlist is left alone.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (servicePlaylist.size() != 0) {
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// A track index from the launching intent takes priority over a pending play
					// of track 0; each request is used once and then cleared.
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
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Set by cacheServiceConnection; the download, cancel and delete menu actions call
	 * audioCacheService directly when it is set and fall back to service intents while it is null.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Once connected, the cache service is pointed at its current data file and asked to preload
	 * this station's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio81527_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Clearing cacheLoadTask on disconnect means nothing tied to the old connection is
			// kept.
			cacheLoadTask = null;
		}
	};

	// Toggles the current time label on each tick while playback is paused.
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips on every tick, so the label alternates between shown and hidden;
				// it starts false, so the first tick hides it.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is being constructed on the main thread, so posted runnables run
	 * on the UI thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * The playlist on screen; manager broadcasts, or the service's own instance in
	 * onServiceConnected, can replace it.
	 */
	private Playlist playlist;
	private AudioService audioService;

	/**
	 * Both auto-play requests are consumed by onServiceConnected or refreshPlaylistView, whichever
	 * first finds the playlist and the service together.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
	 * it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; a restored true value makes onCreate request a fresh playlist
	 * load with max age 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Polls the service position and reschedules itself every 1000 ms only while isPlaying() is
	 * true, so pausing or stopping ends the loop; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Without this check the loop would keep running after playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved
	 * with the instance state and compared with the no-track string.
	 */
	private String statusText;
	/**
	 * Cleared by cacheServiceConnection when the cache service disconnects.
	 */
	private PendingLoader cacheLoadTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running track-info fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; saved as a parcelable so that a recreated activity knows a
	 * fetch was underway.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * A live-stream uri equal to this value skips the network fetch in onPrepareDialog and shows
	 * empty info; it is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colours start from the same preset value and are overwritten by applyThemeColors, which
	 * runs from onCreate and onToolbarSwatchReady.
	 */
	private int accentToolbarColor = -536870913;
	private int themeToolbarColor = -536870913;
	/**
	 * -1 means not resolved yet. onCreate fills it from StationNames.
	 */
	int stationId = -1;

	/**
	 * Guards against binding twice: onStart binds only when neither flag is set, and onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each of these three flags gates both the context-menu entry and its handler, so with false a
	 * group is neither offered nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the share entry in the track context menu; shareMenuVisible decides
	 * whether the toolbar share item is kept.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean timeBlinkVisible = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Decided from the track type and file arrays; an expandable playlist is loaded and saved
	 * through the playlist manager, while other playlists are built directly in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * While a permission or settings screen is open, pendingRequestCode holds the sound type (1
	 * ringtone, 2 notification, 3 alarm) and pendingPermissionCode the track index; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group id, so
	 * onContextItemSelected can recover both; an invalid index produces an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// group 6: track info
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices that report a phone type.
				if (ringtoneAllowed) {
					if (isPhoneAvailable()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81527_activity_title);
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

	/**
	 * The answer comes from the shared helper, not from this instance.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission; the grant is judged by
	 * re-checking canWriteSettings, not by resultCode, and on success the storage-permission step
	 * continues with the remembered type and index.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values are needed to resume; otherwise the result is only passed on to the
				// superclass.
				if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators; play, pause and stop act
	 * only once the service is bound.
	 */
	@Override
	public void onClick(View source) {
		if (source != null) {
			switch (source.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The current playlist is handed over first so the service plays this list
						// from its current index, or from 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						startService(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				// When the service holds this playlist it moves to the previous track; otherwise
				// only the local index moves and the list redraws, with no playback.
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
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
					break;

				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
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
					break;

				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// each time; for example ONE_TRACK becomes ALL_TRACKS and shows the repeating-all
				// message.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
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

	/**
	 * The item id is the track index set by onCreateTrackContextMenu and the group id chooses the
	 * action; any known group returns true even when its guards skip the action, and unknown
	 * groups or id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 6: // track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							trackInfoItem = item;
							// Opens the progress dialog; onPrepareDialog for id 3 then starts the
							// fetch for trackInfoItem.
							showDialog(3);
						}
					}
					break;

				case 1: // ringtone
					if (ringtoneAllowed) {
						// Setting a sound takes two steps: system write-settings access (asked for
						// on API 23 and later) and then storage permission inside
						// setRingtoneWithPermission.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4: // share
					if (shareAllowed) {
						Intent i = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								// buildListeningText formats the title, artist, album and year;
								// when it returns empty text, the station name is used instead.
								String text = buildListeningText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;

				// Downloads the track, then plays it through a PendingIntent that the cache
				// service fires; the play intent carries the track index, playlist id, manager
				// prefix, title and a nested PendingIntent that reloads the saved playlist file.
				case 11: // download, then play
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && (item.isDownloadable() && !item.type.isLiveStream())) {
							// A fresh request code per PendingIntent keeps them apart, since with
							// flags 0 the same request code and an equal intent would return the
							// existing PendingIntent with its old extras.
							int requestCode = IdGenerator.nextId();
							Playlist itemPlaylist = playlist;
							String title = item.title;

							Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
							if (itemPlaylist != null) {
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81527_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
							}
							Intent loadIntent = Radio81527_PlaylistManager.createLoadIntent(this, "Radio81527_playlist.json");
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							// The PendingIntent can be null, in which case nothing is downloaded
							// and an error toast is shown.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download request goes out as an intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingIntent);
								} else {
									Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
									i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
									i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(i);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Only downloadable items that are not live streams are downloaded, either
				// directly or through an intent with AUTOPLAY false.
				case 12: // download
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
							Intent i = null;
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri);
							} else {
								i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
								i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							}
							if (i != null) {
								startService(i);
							}
						}
					}
					break;

				case 13: // cancel download
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;

				case 14:
				case 15: // play / stream
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					// Pause and stop act only on the row the service is currently playing from
					// this playlist; on any other row they do nothing.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17: // stop
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18: // clear
					if ((audioService != null) && (playlist != null)) {
						boolean playlistChanged = false;
						// The current item is stopped and its cache size reset to 0; for any other
						// row only the size is reset, and only while the cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							playlistChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							playlistChanged = true;
						}
						if (playlistChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // delete cached file
					if (playlist != null) {
						Intent i = null;
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
							}
						}
						if (i != null) {
							startService(i);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the controls and list, restores saved state, starts or builds the playlist, then
	 * applies theme colours; the service and receivers come later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81527_activity_title);

		// The radio controls layout is inflated into the stub; if inflation returns null the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout.
			stub.setInflatedId(View.NO_ID);
			// Once inflated, the buttons are found by their ids in the activity's layout; any that
			// are missing stay null and get no listener.
			if (stub.inflate() == null) {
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

		// The recycler view must exist in the layout, since it is used without a null check here
		// and in playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, so a value already set is kept.
		if (stationId == -1) stationId = StationNames.getDefaultIndex(this);

		// Becomes true when track info was showing or being fetched at save time; it then forces a
		// playlist reload with max age 0 instead of 24 hours.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a fetch was underway, which also counts as pending track info.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Launch extras are read only on first creation, so a recreated activity does not replay
		// an auto-play.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built at once; when the manager is busy, its later broadcast supplies the
		// playlist.
		if (!Radio81527_PlaylistManager.isLoadingOrExpanding(this)) {
			// Read from the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81527_track_types, R.array.Radio81527_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 hours, or force a reload while track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable path: tracks come straight from the resource arrays, with the
				// current shuffle mode and repeat OFF, and the list shows at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio81527/radio_playlist_406541_432666_81527";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio81527_track_files, R.array.Radio81527_track_titles, R.array.Radio81527_track_descriptions, R.array.Radio81527_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		} else {
			// On recreation the restored expandable and refresh flags are kept; on first creation
			// they are recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81527_track_types, R.array.Radio81527_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio81527_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the rotation is recorded; the display can be null, in which case displayRotation
		// stays -1.
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With -1, the accent colour is the text colour of the toolbar theme; any other value is used
	 * as the accent directly; play, pause, stop, title and time are then tinted with it.
	 */
	private void applyThemeColors(int sourceColor) {
		// If no toolbar theme is set, accentToolbarColor keeps its previous value.
		if (sourceColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				sourceColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentToolbarColor = sourceColor;
			}
		} else {
			accentToolbarColor = sourceColor;
		}
		// Taken from the theme's accent colour when a toolbar theme exists, otherwise left equal
		// to accentToolbarColor.
		themeToolbarColor = accentToolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentToolbarColor);
		}

		// The controls are looked up by id on each call, so they are tinted even before the button
		// fields are cached.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentToolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentToolbarColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentToolbarColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(accentToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Managed dialogs: id 2 is built once around an inflated view kept in trackInfoView and filled
	 * by onPrepareDialog each time it is shown; id 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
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

			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// it anew and onPrepareDialog starts a new fetch.
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If no task is running, cancelling only dismisses the dialog, and the
						// dialog instance is kept.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
	 * Keeps or removes the share and refresh items; refreshMenuItem is captured so that
	 * showRefreshAction and hideRefreshAction can expand and collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is set to always show in the toolbar with the share icon.
		if (shareMenuVisible) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed is shown now, once the item is available.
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar items; share, stop and refresh always return true, while the shuffle
	 * items, and the repeat items when there is no playlist, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.share:
				String text = "";
				// While the service is active the share text is the now-playing text unless it
				// equals the no-track string, and a remote item's uri is appended after a space.
				if ((audioService != null) && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Otherwise the playlist's current item is described, provided an index is
					// set.
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildListeningText(currentItem);
				}

				// Empty text falls back to naming the station.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(i);
				return true;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			// The menu passes a null message, so no toast appears.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			// The scroll position is saved first, so restoreListScroll can return to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListState();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the scroll position and current track every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();

		activityRetained = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch whose callbacks
	 * later call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // track info
				// The fields are applied only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (trackTitleTextView != null) {
							// An empty title shows the no-title string.
							trackTitleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each row (artist, album, year, station stats, description) shows
						// heading, divider and text when its value is non-empty and hides all
						// three with GONE otherwise.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								// The scroll position is set in a posted runnable, so it runs
								// after layout, when the text has its final height.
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
					}
				}
				break;

			case 3: // getting track info
				// Live streams, other items and a null item each take a different path; each path
				// ends in a task callback or a posted runnable.
				final AudioItem item = trackInfoItem;
				if (item != null && item.type.isLiveStream()) {
					// A live-stream uri equal to lastBadHtml skips the network fetch and shows
					// empty station info at once.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new Radio81527$15(this, item));
						trackInfoTask = task;
						String trackUrl = item.uri;
						task.execute(trackUrl);
					} else {
						// TrackInfo2.empty() makes showTrackInfo show only the item's own title
						// and description.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else if (item != null) {
					trackInfoItem = item;
					// Assets are read from the packaged assets through a file descriptor; other
					// non-live items are fetched by uri with StreamInfoTask.
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(new Radio81527$16(this, item));
						trackInfoTask = task;
						try {
							String trackUrl = item.uri;
							// Assets live under the playlist folder when it is set. For example,
							// folder "music" and source "a.mp3" open "music/a.mp3". Without a loaded
							// playlist no folder is prefixed.
							String folder = this.playlist != null ? this.playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								trackUrl = folder + '/' + trackUrl;
							}
							// openFd throws IOException when the asset is missing, which leads to
							// the catch below.
							task.execute(getAssets().openFd(trackUrl));
						} catch (IOException e) {
							// On failure the task and item are cleared, and a callback is posted
							// on the handler.
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio81527$17(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(new Radio81527$16(this, item));
						trackInfoTask = task;
						String trackUrl = item.uri;
						task.execute(trackUrl);
					}
				} else if (handler != null) {
					// A null item can follow recreation or a cancelled fetch; a callback is posted
					// rather than starting a task.
					handler.post(new Radio81527$18(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed to requestPermissions and pendingPermissionCode
	 * holds the track index; an empty grantResults array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared whatever the outcome, so a later settings result cannot
		// resume a finished request.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * For expandable playlists, an EXPANDED status re-expands from resources and SAVED reloads the
	 * file if it is at most 86400000 ms (24 hours) old; any other status triggers no reload.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio81527_PlaylistManager.readStatus(this);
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

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info state, the refresh flags and the title so onCreate can rebuild the
	 * screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch still in progress stores its item; onCreate treats the item's presence as
		// pending track info.
		AudioItem item = trackInfoItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	/**
	 * Binds the audio service, registers the three receivers once each and refreshes the controls;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent names the START action with PLAYER_TYPE 3.
		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;
			Intent i = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop, so registration happens once per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected calls it again then.
		updatePlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy keeps it from starting another save of a
		// playlist that is still being written or rebuilt.
		if (playlistExpandable && !Radio81527_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these forces fresh lookups later, and a null trackTitleView also lets
		// updatePlaybackState refresh the title from the service.
		trackTitleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the title colour always goes to
	 * applyThemeColors as the new accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout overlay = (LinearLayout) findViewById(R.id.music_controls);
			if (overlay != null) {
				overlay.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm; the type and index are stored first
	 * so that the rationale dialog or the permission result can finish the job.
	 */
	private void setRingtoneWithPermission(int type, int pos) {
		pendingRequestCode = type;
		pendingPermissionCode = pos;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, a confirm dialog comes first and OK requests
			// the permission with pendingRequestCode as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
								ActivityCompat.requestPermissions(Radio81527.this, new String[]{permission}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				};
				showConfirmDialog(message, callback, cancelCallback);
			} else {
				// The request code is the sound type, which onRequestPermissionsResult maps back
				// to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		} else {
			// With permission already held the sound is set at once and nothing stays pending.
			switch (type) {
				case 1:
					setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and a ringtone has a phone; only then is
	 * SetRingtoneService started.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Only a ringtone needs a phone; notification and alarm sounds are still
						// set on devices without one.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; every call in this class
	 * passes one of the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state in the
	 * background, returning whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio81527 activity;

		@Override
		protected final Boolean doInBackground(Object... args) {
			// Stays false unless some cache record is changed.
			boolean syncPlayer = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// A file counts as present only when NetworkState.isConnected() is true and the
				// file exists; downloading queued items also needs isDownloadAllowed().
				boolean networkAllowed = NetworkState.isConnected();
				boolean networkOnWifi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, each row is compared with
					// AudioItem.empty() instead of the player's item.
					AudioItem playerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int n = 0; (n < count) && (!isCancelled()); ++n) {
						AudioItem sourceItem = activity.playlist.getItem(n);
						if (sourceItem == null) {
							continue;
						}
						String cacheId = sourceItem.uri;
						boolean isPlayerItem = sourceItem.isSameAs(playerItem);
						if (activity.audioCacheService.hasItem(cacheId)) {
							CacheItem item = activity.audioCacheService.getCacheItem(cacheId);

							// A record marked cached whose file is missing loses the flag; a
							// DOWNLOADED record gets the flag when its file exists and is reset to
							// NONE when it does not.
							if (item.cached) {
								boolean fileExists = networkAllowed && activity.cachedFileExists(item.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(cacheId, false);
									syncPlayer = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = networkAllowed && activity.cachedFileExists(item.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(cacheId, true);
								} else {
									activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
								}
								syncPlayer = true;
							}

							// The state read before the updates above decides this step: queued
							// items start downloading when allowed, and PLAYING or STREAMING rows
							// that are not the player's item become STOPPED.
							CacheItem.CacheState status = item.state;
							if (networkOnWifi && (status == CacheItem.CacheState.QUEUED)) {
								if (sourceItem.isDownloadable() && !sourceItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(sourceItem.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
								if ((!isCurrentPlaylist) || (!isPlayerItem)) {
									activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.STOPPED);
									syncPlayer = true;
								}
							}
						}

						// The player's row then gets STREAMING, PLAYING or PAUSED from the live
						// service, which overrides any state set above.
						if (isCurrentPlaylist) {
							if (isPlayerItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.PLAYING);
									}
									syncPlayer = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.PAUSED);
									syncPlayer = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no playback states are
					// touched.
					int count = activity.playlist.size();
					for (int n = 0; (n < count) && (!isCancelled()); ++n) {
						AudioItem sourceItem = activity.playlist.getItem(n);
						if (sourceItem == null) {
							continue;
						}

						String cacheId = sourceItem.uri;
						if (activity.audioCacheService.hasItem(cacheId)) {
							CacheItem item = activity.audioCacheService.getCacheItem(cacheId);

							if (item.cached) {
								boolean fileExists = networkAllowed && activity.cachedFileExists(item.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(cacheId, false);
									syncPlayer = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = networkAllowed && activity.cachedFileExists(item.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(cacheId, true);
								} else {
									activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
								}
								syncPlayer = true;
							}
						}
					}
				}
			}
			return syncPlayer;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Boolean partialChanged) {
			if (!isCancelled() && (partialChanged) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share sentence; for example title "Song", artist "A", no album and year "1995"
	 * give "Song (A, 1995)", and a remote item then gains a space and its uri before the text goes
	 * into the listening-to string.
	 */
	private String buildListeningText(AudioItem item) {
		String suffix = "";
		StringBuilder builder;
		if (item != null) {
			String artist = null;
			String album = null;
			String trackName = null;
			// An item with no title is described by its uri alone, with no extra uri appended; a
			// null item gives an empty description.
			trackName = item.title;
			if ((trackName == null) || (trackName.length() <= 0)) {
				trackName = item.uri;
				if ((trackName != null) && (trackName.length() > 0)) {
					suffix = item.uri;
				}
			} else {
				artist = item.artist;
				album = item.album;
				String stationName = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasStationName = (stationName != null) && (stationName.length() > 0);

				// The bracket lists artist, album and year in that order, separated by ", ", and
				// is added only when at least one of them is set; with only a year the result is
				// "Song (1995)".
				if (hasArtist || hasAlbum || hasStationName) {
					suffix = trackName + " (";
					if (hasArtist) {
						suffix += artist;
						if (hasAlbum) {
							suffix += ", " + album;
							if (hasStationName) {
								builder = new StringBuilder();
								builder.append(suffix);
								builder.append(", ");
								suffix = builder.append(stationName).toString();
							}
						} else if (hasStationName) {
							builder = new StringBuilder();
							builder.append(suffix);
							builder.append(", ");
							suffix = builder.append(stationName).toString();
						}
					} else if (hasAlbum) {
						suffix += album;
						if (hasStationName) {
							builder = new StringBuilder();
							builder.append(suffix);
							builder.append(", ");
							suffix = builder.append(stationName).toString();
						}
					} else if (hasStationName) {
						builder = new StringBuilder();
						builder.append(suffix);
						builder.append(stationName);
						suffix = builder.toString();
					}
					suffix += ")";
				} else {
					suffix = trackName;
				}
				// Remote items get their uri appended so the recipient can open the stream.
				if (item.isRemote()) {
					if (suffix.length() > 0) suffix += " ";
					suffix += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, suffix);
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		boolean newHtml = (html != null) && (!html.equals(lastBadHtml));
		return newHtml;
	}

	/**
	 * Needs a bound cache service and a non-empty name; the name is resolved to a full path by the
	 * cache service.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and player
	 * state; if the service's playlist neither matches nor isSameAs the new one, the method
	 * returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the playlists do not match but are the same list, the service's current
				// index is kept if it points at the item being played; otherwise the item is
				// looked up in the new playlist, first as an item and then by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// For example, if the service plays item X at index 4 and the new playlist has
					// X at index 6, the index becomes 6.
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// is.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copying the state lets rows built from the new playlist show what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The label is made visible again because a blink tick may have left it hidden.
	 */
	private void stopBlinking() {
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * The seek bar is looked up again after onStop dropped it; the label is reset even when no
	 * seek bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes title, time, progress loop and buttons, only while the service holds this
	 * playlist.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {
				if (audioService.isActive()) {
					// The title is fetched only while no title view is cached, which happens after
					// onStop or playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing first keeps a single progress loop running instead of a
							// second chain on every call.
							currentTimeView.removeCallbacks(progressRunnable);
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				boolean running = audioService.isPlaying();
				updatePlayPauseButtons(running);
			}
		}
	}

	/**
	 * Without the menu item the request is remembered in startProgressWhenReady and shown by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu created later shows no spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the no-track
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo fields and opens dialog 2, which onPrepareDialog fills.
	 */
	private void showTrackInfo(final AudioItem oldItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// empty() is compared by reference, so only that instance counts as no info.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						String crLf = System.getProperty("line.separator");

						// A fetched song title is added below the item title after a blank line.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = oldItem.title + crLf + crLf + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = oldItem.title;
						}

						// The station block reads, one line each: online or offline (status 0
						// means offline), current and unique listeners, peak listeners, max
						// listeners and bitrate.
						int resId = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = getString(resId);
						trackInfoShoutcast += crLf + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
						trackInfoShoutcast += crLf + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
						trackInfoShoutcast += crLf + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
						trackInfoShoutcast += crLf + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
					} else {
						trackInfoTitle = oldItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = oldItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(oldItem.uri);
				}
			});
		}
	}

	/**
	 * Package-level entry points that set this activity's track-info state without going through
	 * its private members.
	 */
	static void showLiveTrackInfo(Radio81527 radio, AudioItem item, TrackInfo2 info) {
	    radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio81527 radio) {
	    radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio81527 radio) {
	    radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio81527 radio) {
	    radio.trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the local and service playlists and persists it as PLAYLIST_MODE; a null
	 * or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// commit() writes synchronously, so the mode is stored before this method returns.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor writer = prefs.edit();
			if (writer != null) {
				writer.putString("PLAYLIST_MODE", mode.name());
				writer.commit();
			}
		}

		if (messageText != null) {
			if (messageText.length() > 0) {
				showToast(messageText);
			}
		}
	}

	/**
	 * Takes the mode from the local playlist, then from the service, and defaults to SEQUENTIAL;
	 * the stored preference is not read here.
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
	 * Sets the repeat mode on the service and the local playlist and persists it as REPEAT_MODE; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor writer = prefs.edit();
			if (writer != null) {
				writer.putString("REPEAT_MODE", repeatMode.name());
				writer.commit();
			}
		}

		if (messageText != null) {
			if (messageText.length() > 0) {
				showToast(messageText);
			}
		}
	}

	/**
	 * A single Toast is created once and reused, so each new message replaces the text of the same
	 * toast.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Play and pause are mutually exclusive: pause shows only while running and the service holds
	 * this playlist, play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean running) {
		running = running && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (running) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (running) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The label is looked up once and cached; it stays null if the layout lacks it.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The same listener serves OK and Cancel, and it tells them apart by the button value it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean allow = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allow = Settings.System.canWrite(this);
		} else {
			allow = true;
		}
		return allow;
	}

	/**
	 * Remembers the type and index, then on OK opens the system write-settings screen for this
	 * package; the result returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int pos) {
		pendingRequestCode = type;
		pendingPermissionCode = pos;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = null;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		};
		showConfirmDialog(message, callback, cancelCallback);
	}

	/**
	 * The playlist goes to the manager through its static holder before the SAVE intent starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.action.SAVE", null, this, Radio81527_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81527_playlist.json");
		Radio81527_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The expander carries only the path, modes and owner, while the intent names the resource
	 * arrays for the manager to build tracks from; the manager saves afterwards and the spinner
	 * runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81527_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio81527/radio_playlist_406541_432666_81527";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio81527_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81527_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81527_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81527_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81527_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81527_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * A missing telephony service counts as a phone being available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		boolean available = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return available;
	}

	/**
	 * External storage must be mounted before a sound can be set.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 (no fully visible row) is stored as 0.
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor writer = prefs.edit();
				if (writer != null) {
					writer.putInt("listIndex", index);

					if (playlist != null) {
						writer.putString("playerState", playlist.playerState.name());
						index = playlist.getCurrentIndex();
						writer.putInt("currentTrack", index);
					}

					writer.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 if none was stored.
	 */
	private void restoreListScroll() {
		int position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * The manager decides whether the saved file is fresh enough for maxAgeMilliseconds and
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 forces the not-loaded path, while
	 * 86400000 accepts files up to 24 hours old.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81527.PlaylistManager.action.LOAD", null, this, Radio81527_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81527_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores scrolling and
	 * runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is built with this activity as its click and context-menu listener and with
		// the station's row layout.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, // Context
					this, // Click listener
					this, // Context menu listener
					playlist, // Playlist
					R.layout.audio_list_row_radio81527 // Row layout
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play starts only when the service is stopped, or paused on another playlist;
		// autoPlayTrack is consumed either way, and without a service the request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist to the index, then starts the service's play action if the adapter has an
	 * item there; binds the service when it is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// An item from the adapter is required; with no adapter nothing plays, but the index has
		// already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			startService(i);

			// Clearing the cached view makes the next updatePlaybackState take the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * A named preferences file, separate from the per-activity file that saveListState writes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}
}
