/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * track info dialog, with playback done by a bound AudioService. The playlist comes from a
 * playlist manager service that loads, expands and saves it as JSON and reports back through local
 * broadcasts; the two playlist-result handlers replace the shared playlist field and pass it to
 * the audio service through syncServicePlaylist. onStart binds the audio service and registers the
 * local receivers, and onStop unregisters them, unbinds and may save the playlist. Ringtone,
 * notification and alarm actions first check the write-settings permission, then the storage
 * permission, and pendingRequestCode and pendingRingtoneType carry the request across the dialogs
 * and result callbacks in between.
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
 * Receives button clicks, and row taps and row context menus from PlaylistAdapter, which
 * refreshPlaylistAdapter builds with this activity as its listeners.
 */
public class Radio77473 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * A single helper shared by every instance, used only by isParentReachable here.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Inflated with the track info dialog in onCreateDialog and kept so onPrepareDialog and
	 * onSaveInstanceState can find its child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. setTrackInfo fills these fields, the saved instance
	 * state restores them, and onPrepareDialog reads them; null or empty values hide their
	 * section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only while a lookup is pending, so
	 * onSaveInstanceState stores it and onCreate can treat a pending lookup as a visible dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because lookup callbacks may touch it off the main thread. isNewTrackInfo compares
	 * an item URI against it, and it survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * True while the track info dialog should show its content; its OK and cancel listeners clear
	 * it, and onPrepareDialog leaves the view alone when it is false.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Asks for track 0 to play once the playlist and service are both ready; onCreate sets it to
	 * false, and it is reset after being acted on.
	 */
	private boolean autoPlayFirst;
	/**
	 * Remembers a refresh spinner request made before the options menu existed, so
	 * onCreateOptionsMenu can start the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the playlist manager instead of being built directly from
	 * resource arrays; onRestart and onStop only talk to the manager when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it; showRefreshAction and hideRefreshAction test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton, pauseButton, stopButton;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Set only by onServiceConnected through the binder, and cleared in onDestroy; most playback
	 * calls test it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop, so onStart and playTrack do not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private PendingLoader cacheLoader;
	private boolean cacheBound;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private boolean blinkState = false;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none;
	 * refreshPlaylistAdapter or onServiceConnected consumes it once and resets it.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private Toast toast = null;

	/**
	 * Starting color only; applyThemeColors replaces both colors when the toolbar theme resolves
	 * or a swatch arrives.
	 */
	private int textColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Stays -1 until onCreate takes the default station index; the share actions use it for the
	 * fallback station name.
	 */
	int stationId = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored across recreation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Each run flips the current-time view between visible and invisible, so repeated runs make it
	 * blink while playback is paused; stopProgressBlink stops it and forces the view visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView == null) {
				return;
			}

			if (blinkState) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}

			blinkState = !blinkState;
		}
	});

	/**
	 * Reads the shuffle mode from the activity's playlist first, then from the audio service, and
	 * falls back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}
	
	/**
	 * Both pending fields use -1 for no request in flight. pendingRingtoneType holds the list
	 * position passed as the track index, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Before Android 6.0 (API 23) apps get this permission at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		// need to be able to write settings for the ringtone manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Starts from true, so a missing TelephonyManager counts as having phone service; only
	 * PHONE_TYPE_NONE gives false. This hides the ringtone menu entry and blocks ringtones on such
	 * devices.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephony != null) {
			// devices without phone service report phone type none
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A named preferences file for the repeat and shuffle modes, separate from the activity's
	 * getPreferences file that holds list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks the view up lazily and keeps it, so calls made before the controls exist change
	 * nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is recorded before the view lookup so the text survives recreation even when the
	 * view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) { 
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
	 * False when the service or playlist is missing; the receivers and updatePlayPauseButtons use
	 * it to ignore playback that belongs to another playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Builds the adapter the first time and only swaps the playlist afterwards, then restores the
	 * saved scroll position. When both playlist and service exist it may start a pending
	 * auto-play; otherwise the request is kept for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77473);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			boolean playlistMatches;

			// A stopped service, or one paused on a different playlist, counts as idle. Example:
			// autoPlayTrack 3 with the service stopped plays track 3 and sets it to -1; paused on
			// this same playlist, nothing plays but the request is still dropped.
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				playlistMatches = playlist.isSameAs(audioServicePlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatches)) { 
					// start playback if not playing
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				playlistMatches = playlist.isSameAs(audioServicePlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatches)) { 
					// start playback if not playing
					playTrack(0);
				}
			} else {
				// With no auto-play pending there is nothing to reset, so the method returns
				// early.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Each failure ends in its own toast: no mounted external storage, no playlist, an invalid
	 * index or missing item, a live stream, or a ringtone on a device without phone service.
	 * Otherwise the item, playlist folder and type go to SetRingtoneService.
	 */
	private void setItemAsSound(int trackIndex, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = null;
		if (playlist != null) {		
			if (playlist.isValidIndex(trackIndex)) {
				trackItem = playlist.getItem(trackIndex);
			}

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
					ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to names; any other value throws
	 * IllegalArgumentException, so callers pass those constants only.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameResId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(nameResId);
	}
	
	/**
	 * The position argument is the list position picked in the context menu and is passed
	 * on as the track index. The sound type comes from requestCode instead: 1 ringtone, 2
	 * notification, 3 alarm, the same values as the REQUEST_WRITE_STORAGE_* constants.
	 */
	private void ensureStoragePermissionAndSetSound(int requestCode, int position) {
		// Both values are stored before any dialog or permission request, so the later callbacks
		// can resume or clear the same request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio77473.this,
											new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// requestCode equals pendingRequestCode here, so onRequestPermissionsResult can
				// pick the sound type from it.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);				
			}
		} else {							
			// Permission is already granted, so the sound is set at once; unknown request codes do
			// nothing, and the pending state is cleared either way.
			switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSIONS:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSIONS:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_ALARM_PERMISSIONS:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Dispatches AudioService broadcasts into UI updates. Every broadcast is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must name a PlaybackState constant, because valueOf throws for null or
				// unknown names.
				String oldStateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState oldState = AudioService.PlaybackState.valueOf(oldStateString);
				switch (oldState) {
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopProgressBlink();
					// On stop the title is blanked unless it already shows the no-track
					// placeholder, so that placeholder stays visible.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopProgressBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopProgressBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startProgressBlink();
					break;
				default:
					break;
				}

				// Rows show playback state, so the whole list is redrawn after each state change;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, so a broadcast without it resets the display
				// to 0:00.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String track = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the placeholder. When the service is stopped, other text is
				// replaced by an empty title unless the placeholder is already showing.
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						track = "";
					}
				}
				setTrackTitle(track);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String statusMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	};

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both branches take no
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing
			} else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Applies playlist manager results: swaps in a loaded or expanded playlist, starts expansion
	 * when no saved playlist could be loaded, and stops the refresh spinner when expansion ends or
	 * fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Matching is decided before the field is replaced: true when the service has no
				// playlist or holds this same one, so the service then gets the new playlist too.
				boolean playlistMatches = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playlistMatches = true;
					}
				}

				// Loaded playlists keep the current repeat mode and get the shuffle mode from
				// getPlaylistMode, whatever was stored.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands its result over through a static slot instead of the intent.
				Playlist loadedPlaylist = Radio77473_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's selection and player state are synced into the new playlist
					// before the adapter redraws, and refreshPlaylistAdapter may also start a
					// pending auto-play.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// A loaded playlist is saved again, which also places this instance in the
					// manager's static slot.
					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A playlist arriving while playback is paused would leave the time view
					// steady, so the blink is started again.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startProgressBlink();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// start background expand
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, but with no save here, since
				// expandPlaylist asks the manager to save after expanding; the spinner is hidden
				// whatever the result.
				boolean playlistMatches = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playlistMatches = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio77473_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field. The extra must name a PlaylistStatus
				// constant; only ERROR_EXPANDING changes anything, by stopping the spinner.
				String statusText = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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
	 * Puts a playlist with path, modes and owner but no tracks into the manager's static slot,
	 * then starts the EXPAND action with the resource array ids and the JSON file name. The
	 * manager reports back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77473_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio77473/radio_playlist_406541_432666_77473";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here, but the expanded handler restores the current repeat mode from
		// the old playlist.
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio77473_PlaylistManager.setLastPlaylist(playlistExpander.build());

		// resource id extras
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77473_track_files);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77473_track_titles);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77473_track_descriptions);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77473_track_types);

		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77473_playlist.json");
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);				

		// start service
		startService(expandIntent);

		// Starts the spinner now, or defers it until the menu exists.
		showRefreshAction();
	}

	/**
	 * The age is passed to the manager as a maximum age in milliseconds; callers pass 86400000 (24
	 * hours) or 0.
	 */
	private void startPlaylistLoad(long ageMilliseconds) {
		Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.action.LOAD", null, this, Radio77473_PlaylistManager.class);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77473_playlist.json");
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.action.SAVE", null, this, Radio77473_PlaylistManager.class);
		saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77473_playlist.json");
		// The manager saves whatever is in its static slot, so the current playlist must be placed
		// there before the service starts.
		Radio77473_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The task and pending item are cleared first, so a cancelled or finished lookup cannot be
	 * shown twice. The dialog work is posted to the handler because lookup callbacks may arrive
	 * off the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public final void run() {
				// remove progress dialog
				removeDialog(DIALOG_GETTING_TRACKINFO);

				setTrackInfo(item, trackResult);
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewTrackInfo(item.uri);
			}
		});
	}

	/**
	 * Static entry points that take the activity explicitly; each forwards to showTrackInfo or
	 * clears one track info field on the given instance.
	 */
	static void showLiveTrackInfo(Radio77473 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77473 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77473 radio) {
		radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77473 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Fills the fields read by onPrepareDialog. TrackInfo2.empty() is compared by reference, so
	 * only that instance counts as no result. Example: item title "Morning" with stream title
	 * "Song" gives "Morning", two line separators, then "Song". An empty stream title leaves only
	 * the item title.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackResult) {
		String shoutcastInfo;

		if (trackResult != null && trackResult != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : item.title;

			// online status
			shoutcastInfo =
					getString(trackResult.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator;
			// Any non-zero status shows online.
			shoutcastInfo += getString(R.string.metadata_current_listeners,
					trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_bitrate, trackResult.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		// Artist, album and year are always cleared here, so those dialog sections stay hidden,
		// while the description comes from the item.
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URI gives false. Otherwise the URI must differ from lastBadHtml; onPrepareDialog
	 * shows empty info instead of starting a lookup when this is false.
	 */
	private boolean isNewTrackInfo(String fromUri) {
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise the file must exist
	 * at the path the cache service builds for the name.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// hands the given playlist to the audio service, keeping its selection in sync
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// The selection is worked out again only when the service's playlist differs from
				// the current field yet is the same list as the new one. A different list returns
				// early, so the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// check if current item has changed 
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// get new selected index
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}

					// A -1 result from both searches fails isValidIndex, so the new playlist keeps
					// its own selection.
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}

				// The service's state is copied so the adapter can draw the playing row before any
				// broadcast arrives.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument, so Cancel
	 * reaches the listener's default branch; back or touching outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String title,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, okClickListener)
		.setNegativeButton(android.R.string.cancel, okClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * The pending request is stored first, then the user is sent to the system write-settings
	 * screen for this package. onActivityResult checks again on return and carries on to the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// launch settings activity
							Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							requestIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Runs only while paused; the Paused state broadcast and the reconnect paths start it.
	 */
	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Nothing happens before the time view exists. Forcing the view visible keeps a blink that
	 * stops mid-cycle from leaving the time hidden.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops, putting both the bar and the text back to zero.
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

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the player
	 * state and current index when a playlist exists. commit writes at once, since onPause calls
	 * this on the way out.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionIndex == RecyclerView.NO_POSITION) {
				positionIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", positionIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when none was saved; it runs after each adapter refresh.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int positionIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(positionIndex);
			}
		}
	}

	/**
	 * Playback of another playlist counts as not playing, so the play button shows. When both
	 * buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Lower-cases the fixed word and appends the suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the list position set in onCreateTrackContextMenu, and the group id picks the
	 * action. -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case CONTEXT_MENU_GROUP_RINGTONE:
			// The group id and the code passed on both pick the sound type: 1 ringtone, 2
			// notification, 3 alarm. Without write-settings access the user goes to the settings
			// screen first and the request continues from onActivityResult.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermissionAndSetSound(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
			
		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermissionAndSetSound(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
			
		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermissionAndSetSound(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;

				// The share text is built from the tapped row, not the playing track, and falls
				// back to the station name when it comes out empty.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						String nowPlayingText = buildNowPlayingText(currentItem);

						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									StationNames.getName(this, stationId));  
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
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

		// Only the item is stored here; preparing the progress dialog starts the lookup that reads
		// it.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACKINFO);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				// Only non-live, downloadable items qualify. The play intent names the track,
				// player type, playlist id and manager prefix, and includes a pending load intent,
				// so the service can reload the playlist from its JSON file before playing.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int playRequestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77473_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
					}

					Intent loadIntent = Radio77473_PlaylistManager.createLoadIntent(this, "Radio77473_playlist.json");
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

					// Each PendingIntent gets its own request code from IdGenerator, so one does
					// not replace another of the same kind still waiting in the cache service.
					PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY set starts it and carries the play intent to fire when the
						// download finishes.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent =
								new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Same rules as download-and-play, but nothing plays after the file arrives.
					if (audioCacheService == null) {
						Intent downloadIntent =
							new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case CONTEXT_MENU_GROUP_STREAM_AHEAD:
			// Cancels the item's download and needs a bound cache service; otherwise nothing
			// happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_STREAMING:
		case CONTEXT_MENU_GROUP_CACHED:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_MENU_GROUP_PAUSE:
			// Acts only when the row is the current track of the playlist the service is playing.
			// Auto-play is turned off before pausing so playback does not resume by itself.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_GROUP_EVICT:
			if (audioService != null && playlist != null) {
				boolean status = false;

				// The current track is stopped before its cached size is set to 0. Any other row
				// needs a bound cache service and only has its size reset; the list is redrawn
				// when either path ran.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0); 
					}
					status = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(position), 0); 
					status = true;
				}

				if (status) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXT_MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					// Deletes through the bound service, or through a DELETE intent to the cache
					// service when it is not bound.
					if (audioCacheService == null) {
						Intent deleteIntent =
							new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

						deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteFile(audioItem.uri);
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
	 * Builds "title (artist, album, year)" with only the parts present, and appends the URI for
	 * remote items. Example: title "Song", artist "A", no album, year "1995" gives "Song (A,
	 * 1995)". With no title, the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			if (item.title != null &&
					item.title.length() > 0) {

				nowPlayingText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null &&
						artist.length() > 0);
				boolean hasAlbum = (album != null &&
						album.length() > 0);
				boolean hasYear = (year != null &&
						year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null &&
					item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		// The text is always wrapped in the listening_to string, even when empty.
		String listeningText =
				getString(R.string.listening_to, nowPlayingText);

		return listeningText;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// No entries are added for an invalid position, so the menu stays empty.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id of every entry is the row position, which is how onContextItemSelected
			// finds the track again.
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Each entry depends on its flag; the ringtone, notification and alarm flags start false,
		// and ringtone also needs phone service.
		if (ringtoneAllowed) {
			if (hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Brings the cache service's per-item states in line with the files on disk and with playback,
	 * and returns whether any item changed so onPostExecute can redraw the list. Everything is
	 * read through the activity field, which has to be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77473 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both network checks are read once per run and used for every item.
				boolean connected = NetworkState.isConnected();
				boolean wifi = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrent =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrent guards every update below that would mark a row as the playing
					// track.
					AudioItem currentItem =
							isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// update item status
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean stateChanged = false;
							boolean currentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

								if (cacheItem.cached) {
									// protected - clear the flag if the file is not on disk
									boolean validFile = connected && activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!validFile) {
										activity.audioCacheService.setItemFlag(fileName, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if file on disk restore the protected state
									boolean validFile = connected && activity.isCachedFileOnDisk(cacheItem.fileName);

									// A downloaded file found on disk becomes protected again; a
									// missing one goes back to NONE. The item counts as changed
									// either way.
									if (validFile) {
										activity.audioCacheService.setItemFlag(fileName, true);											
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}

									stateChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued downloads start only when NetworkState allows downloads,
								// and never for live streams.
								if (wifi && status == CacheItem.CacheState.QUEUED) {
									// start queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isCurrent || !currentTrack)) {
									// reset playing
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									stateChanged = true;
								}
							}

							// The current track's state follows the service: streaming or playing
							// while active, paused while paused, and unchanged otherwise.
							if (isCurrent && currentTrack) {
								if (activity.audioService.isPlaying()) {
									// set playing for current item
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									stateChanged = true;
								} else if (activity.audioService.isPaused()) {
									// set paused for current item
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									stateChanged = true;
								}									
							}

							result |= stateChanged;
						}
					}
				} else {
					// update item status
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean stateChanged = false;

							if (activity.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

								if (cacheItem.cached) {
									// protected - clear the flag if the file is not on disk
									boolean validFile = connected && activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!validFile) {
										activity.audioCacheService.setItemFlag(fileName, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if file on disk restore the protected state
									boolean validFile = connected && activity.isCachedFileOnDisk(cacheItem.fileName);

									if (validFile) {
										activity.audioCacheService.setItemFlag(fileName, true);											
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}

									stateChanged = true;
								}
							}

							result |= stateChanged;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object wasChanged) {
			// The result is the Boolean from doInBackground, and the list is redrawn only when
			// something changed and the task was not cancelled.
			Boolean changed = (Boolean) wasChanged;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Updates the bar and time text, then posts itself again after 1000 ms while the service is
	 * playing, so the chain ends once playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentProgress =
						audioService.getPosition();

				if (currentProgress != -1) {
					seekBar.setProgress(currentProgress);
					setCurrentTimeText(TimeFormatter.format(currentProgress));
				} else {
					seekBar.setProgress(currentProgress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int currentProgress =
						audioService.getPosition();

				if (currentProgress != -1) {
					setCurrentTimeText(TimeFormatter.format(currentProgress));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Acts only for playback of this playlist. It sets the title if the view is not cached yet,
	 * shows the position, restarts the progress chain while playing, and updates the buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				// init tracktitle view
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentProgress = audioService.getPosition();

				if (currentProgress != -1) {
					setCurrentTimeText(TimeFormatter.format(currentProgress));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {								
					// start progress
					if (timeCurrentView != null) {
						// Removing before posting keeps at most one progress chain pending on this
						// view.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}					
			} else {
				setCurrentTimeText("0:00");
			}		

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On connect the activity shares playlists with the service: a non-empty service playlist that
	 * is the same list replaces the activity's instance, so both work on one object; a missing or
	 * empty one is replaced by the activity's playlist. A pending auto-play then starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, which is read once here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// update progress
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startProgressBlink();
				}
			}

			// sync playlist with the service
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {						
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}					
				}
			}
		}
	};
	
	/**
	 * On connect it takes the cache service from the binder and loads its data files; on
	 * disconnect it clears the bound flag and the loader.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77473_cache.dat");
		}
	};

	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACKINFO = 3;

	// context menu values
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_STREAM_AHEAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAMING = 14;
	private static final int CONTEXT_MENU_GROUP_CACHED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_EVICT = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * The storage codes 1 to 3 double as the sound type selector in
	 * ensureStoragePermissionAndSetSound; 50 marks the return from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM_PERMISSIONS = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

 	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the share row in the context menu; shareEnabled decides whether the
	 * options menu keeps its share item.
	 */
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
   
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
	    case REQUEST_WRITE_SETTINGS_PERMISSION: {
			// check write settings permission again
			if (canWriteSettings()) {
		    	if (pendingRequestCode != -1 &&
		    			pendingRingtoneType != -1) {
		    		ensureStoragePermissionAndSetSound(pendingRequestCode,
		    				pendingRingtoneType);					
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77473_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and status
	 * state, and reads auto-play only on a fresh start. It then gets the playlist from the manager
	 * when expandable, builds it from resource arrays otherwise, or just shows the spinner when
	 * the manager is already expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77473_activity_title);

		// This local shadows the field; a lookup pending at recreation also counts as showing
		// track info.
		boolean showingTrackInfo = false;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id given in the radio_controls
			// layout.
			stub.setInflatedId(View.NO_ID);

			View stubView = stub.inflate();
			if (stubView == null) {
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

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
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
		}

		// check for autoplay extra
		Intent intent = getIntent();
		// Read only on a fresh start, so rotation does not play the auto-play track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Radio77473_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77473_track_types, R.array.Radio77473_track_files);

			if (playlistExpandable) {		
				needRefreshAction = true;
				// While track info is showing the load uses a maximum age of 0; otherwise a saved
				// playlist up to 24 hours old is accepted.
				startPlaylistLoad(this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio77473/radio_playlist_406541_432666_77473";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Radio77473_track_files,
						R.array.Radio77473_track_titles,
						R.array.Radio77473_track_descriptions,
						R.array.Radio77473_track_types
						);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// With the manager busy, a recreated activity keeps its restored flags; only a fresh
			// start works out expandability again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77473_track_types, R.array.Radio77473_track_files);
				needRefreshAction = playlistExpandable; 
			} 

			if (Radio77473_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		if (view == null) { 
			return;
		}

		int viewId = view.getId();

		// Play hands the current playlist to the service and plays its selected index, or 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent prevIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				prevIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				prevIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(prevIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleStatusText =
						getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, shuffleStatusText);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleStatusText =
						getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, shuffleStatusText);
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
			case OFF: {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String repeatStatusText =
						getString(R.string.repeating_current_song);

				setRepeatMode(repeatMode, repeatStatusText);
				break;
			}
			case ALL_TRACKS: {
				repeatMode = Playlist.RepeatMode.OFF;
				String repeatStatusText =
						getString(R.string.repeat_is_off);

				setRepeatMode(repeatMode, repeatStatusText);
				break;
			}
			case ONE_TRACK: {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String repeatStatusText =
						getString(R.string.repeating_all_songs);

				setRepeatMode(repeatMode, repeatStatusText);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;		
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means the text color is taken from the toolbar theme, and is left unchanged if the theme
	 * does not resolve. The accent color becomes the secondary color, and the text color tints the
	 * play, pause and stop icons and colors the title and time text.
	 */
	private void applyThemeColors(int setThemeColor) {
		if (setThemeColor == -1) {
			int colorsResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorsResId != 0) {
				setThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorsResId));
				textColor = setThemeColor;
			}
		} else {
			textColor = setThemeColor;
		}

		secondaryColor = textColor;

		// reset secondary color
		int colorsResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorsResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorsResId), textColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A toolbar color of -1 leaves the control background unchanged; the text swatch goes on to
	 * applyThemeColors, where -1 means the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int toolbarColor, int textSwatchColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textSwatchColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The index is set on the playlist first, then read back through the adapter; a missing item
	 * sends nothing to the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(index);
		}

		if (trackItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent prevIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			prevIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			startService(prevIntent);

			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			// Binding with the play intent connects an unbound service, and onServiceConnected
			// then refreshes the UI; a bound one is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(prevIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}						
		}
	}

	/**
	 * The menu item may not exist yet, so the request is stored for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a deferred spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int iconResId = R.drawable.ic_share_black_24dp;
					actionItem.setIcon(iconResId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction(); 
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean optionResult = super.onCreateOptionsMenu(inflater, menu, false);

		return optionResult;
	}

	/**
	 * Updates the service, the playlist and the REPEAT_MODE preference; a toast appears only for
	 * non-empty text, so menu callers pass null to stay silent.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String statusText) {
		// update audio service repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * The service's playlist may be a different object from the activity's, so both are updated
	 * before PLAYLIST_MODE is saved.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The shuffle items leave handled false, so the superclass also gets these items after the
		// mode is set.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat items do nothing without a playlist and then fall through to the superclass.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved first so restoreScrollPosition returns to it once the
			// expanded playlist arrives.
			saveListState();

			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}
		case R.id.share: {
			// Share text is chosen in this order: the service's now-playing text (placeholder
			// excluded) plus a web link's URI, then the selected item, then the station name
			// picked by stationId.
			String nowPlayingText =
					"";

			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						StationNames.getName(this, stationId));  
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					nowPlayingText);
			startActivity(shareIntent);

			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			handled = true;
			break;
		}
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each dialog is created once and reused until removeDialog. The track info view is kept for
	 * onPrepareDialog, and cancelling the progress dialog cancels the lookup and removes the
	 * dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder
			.setTitle(R.string.track_info_dialog_title)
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
					});

			dialog = alertBuilder.create();
			break;
		}

		case DIALOG_GETTING_TRACKINFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACKINFO);
					}
				}
			}); 
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Created during construction on the main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs before every showing of a dialog, so the progress dialog starts a new lookup each time
	 * it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each showing of the progress dialog starts a lookup for trackInfoItem. Its callback ends
		// by showing the track info dialog.
		case DIALOG_GETTING_TRACKINFO: {
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// For a live stream, a URI that passes isNewTrackInfo is fetched by
				// StreamInfoTask2; any other shows empty info at once.
				if (item.type.isLiveStream()) {
					boolean isNewTrack =
							isNewTrackInfo(item.uri);
					if (isNewTrack) {
						trackInfoItem = item;
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio77473$15(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback trackInfoCallback =
							new Radio77473$16(this, item);
					// Asset items are read through an AssetFileDescriptor and other items over
					// HTTP; both report to the same callback.
					if (item.isAsset()) {
						MetadataLoader assetInfoTask = new MetadataLoader(trackInfoCallback);
						trackInfoTask = assetInfoTask;

						try {
							String fileName = item.uri;
							// A null or empty folder means the URI itself is the asset path,
							// otherwise it is "folder/uri".
							String fileFolder = playlist != null ? playlist.folder : null;
							String filePath;

							if (fileFolder == null || "".equals(fileFolder)) {
								filePath = fileName;
							} else {
								filePath = fileFolder + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetInfoTask.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio77473$17(this, item));
							}
						}
					} else {
						StreamInfoTask httpInfoTask = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(item.uri);
					}
				}
			} else {
				// Without an item, the removal (with a toast) is posted so it runs after the current show has
				// finished.
				if (handler != null) {
					handler.post(new Radio77473$18(this));
				}
			}

			break;
		}
		case DIALOG_TRACK_INFO: {
			// Nothing is filled unless the dialog is flagged as showing and its view exists, which
			// leaves old content in place.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or null title shows the no-title string.
				String titleString = 
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(titleString);
			}

			// artist
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// album
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// year
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// shoutcast
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// description
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// scroll to last saved position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, the stored row position is used as the track index and the request code picks
	 * the sound type. A denial or empty result does nothing, and the pending state is always
	 * cleared, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSIONS: {
	    	if (grantResults.length > 0 &&
	    			grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	    	}
	    	break;
		}
		case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSIONS: {
	    	if (grantResults.length > 0 &&
	    			grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	    	}
	    	break;
		}
		case REQUEST_WRITE_STORAGE_ALARM_PERMISSIONS: {
	    	if (grantResults.length > 0 &&
	    			grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	    	}
	    	break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, an EXPANDED status starts a new expansion and a SAVED status
		// reloads with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Radio77473_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Set during configuration-change retention and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scroll position is captured only while the dialog shows; every key here matches what
		// onCreate reads back.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		// persist variables if trackinfo is displayed
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = null;
			scrollView = trackInfoView.findViewById(R.id.scrollview);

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
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onDestroy() {
		// The lookup is cancelled here; unbinding happens in onStop, so only the reference is
		// dropped.
		if (trackInfoTask != null) {			
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		// Binds with the START action unless bound or already binding, and registers each receiver
		// only when it is null, so repeated starts do not register twice.
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// start and bind service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent prevIntent =
					new Intent("com.zalrabex.music90s.radio.audio.action.START",
							null, this, AudioService.class);
			prevIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(prevIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// audio service state broadcasts
			IntentFilter widgetFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			widgetFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, widgetFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// setup setRingtone broadcast
			IntentFilter widgetFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			widgetFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			widgetFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, widgetFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// playlist manager broadcasts
			IntentFilter widgetFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			widgetFilter.addAction("com.zalrabex.music90s.radio.Radio77473.PlaylistManager.broadcast.ERROR");
			widgetFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, widgetFilter);
			}
		}

		// Covers playback state that changed while the activity was stopped and no broadcasts were
		// received.
		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		// The scroll row and playlist state are saved on every pause, so restoreScrollPosition can
		// use them.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		// The playlist is saved unless the manager is already saving or expanding. The sync task,
		// service binding and receivers end here, and the cached title and seek bar views are
		// dropped so they are looked up again.
		super.onStop();

		if (playlistExpandable &&
				!Radio77473_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// stop syncing cached files
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind service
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
}
