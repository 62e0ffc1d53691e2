/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop
 * and skip requests to a bound audio service as start-service intents, and mirrors that service's
 * local broadcasts back onto the play buttons, time text, seek bar and title. The playlist comes
 * either straight from resource arrays or, when the tracks need expanding, from a playlist manager
 * service that loads a saved JSON file or rebuilds it and replies by broadcast. Binding and
 * receiver registration happen in onStart and are undone in onStop. A track's context menu offers
 * info, sharing, downloading and setting it as a ringtone, notification or alarm sound; the sound
 * path goes through storage and system-settings permission steps that keep the pending request in
 * two fields. A background task matches the rows' cache states against files on disk.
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
import java.util.HashMap;

public class Radio77468 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/***********************************************************************************************
	 * Parent Activity Checker
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/***********************************************************************************************
	 * Broadcast Receivers
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the current
		 * one and keeps its repeat and shuffle modes. A failed load starts an expansion, and an
		 * expansion error stops the refresh spinner. onStart registers it and onStop removes it,
		 * so it only runs while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is given the new playlist only if it is bound and has either no
				// playlist or one that isSameAs the current one. A service busy with another
				// playlist is left alone. Because && binds tighter than ||, a null service also
				// yields false, so the audioService calls guarded by adjustPlayer never see null.
				boolean adjustPlayer = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					adjustPlayer = false;
				}
				// Repeat keeps the current playlist's mode on every load. The REPEAT_MODE preference written by
				// setRepeatMode is not read here.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				// Shuffle mode is captured before the swap because getShuffleMode reads the
				// playlist field, which the next lines replace with the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio77468_PlaylistManager
						.getCurrentPlaylist();
				// A null result from the manager leaves the current playlist, list and service
				// untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before the view refresh, so the new playlist's current index
					// and player state already match the service when the rows are drawn.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// Right after a load, the playlist is saved back with the carried-over modes.
					// The expanded branch below does not save, because expandPlaylist asks the
					// manager to save after expanding.
					savePlaylist();
					if (adjustPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If the service holds this playlist paused, the time display starts blinking,
					// just as a Paused state broadcast would make it.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was usable, so the tracks are rebuilt from resources. The
				// reply comes back as PLAYLIST_EXPANDED or as ERROR.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same replacement as for PLAYLIST_LOADED, but with no save and no paused-blink
				// check. Afterwards the spinner started by expandPlaylist is stopped.
				boolean adjustPlayer = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					adjustPlayer = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio77468_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (adjustPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for a name that is not a constant, and a missing extra
				// is skipped by the null check.
				String statusName = intent
						.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only an expansion failure matters here, and it ends the spinner. Every other
					// status is ignored.
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR results while the activity is
	 * started. Both actions are matched, and neither changes the screen.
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
	 * Copies the audio service's broadcasts onto the controls: playback state, position ticks,
	 * now-playing text and error messages. It is registered with the local broadcast manager, so
	 * only broadcasts from inside this app reach it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio77468.this.isPlayingThisPlaylist()) {
				// If the player is playing a different playlist, do nothing
				// here.
				return;
			}
			// For STATE_CHANGED, each state sets the play or pause buttons, the blinking of the
			// time display and, where needed, a reset to 0:00.
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service is expected
				// to send a valid STATE extra with every STATE_CHANGED broadcast.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					// Stop blinking the current time
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// While a track prepares, the title shows the service's text, the pause button
				// appears, blinking stops, and the seek bar and time reset to zero, so the new
				// track starts from 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Stop blinking the current time
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Only the buttons and the blinking change. The seek bar and time keep their
				// values so they still show where playback will resume.
				case Paused:
					updatePlayPauseButtons(false);
					// Start blinking the current time
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				// The seek bar is looked up again here because onStop clears the field and nothing
				// else assigns it.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false); // Reverts to play buttons
					// Stop blinking the current time
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title unless the title already shows the
					// no-track text, which is then kept.
					if (statusText != null)
						if (!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					break;
				default:
					break;
				}
				// Every state, including ones without a case, ends with a full redraw of the rows
				// so they reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position arrives in the SEEK_POSITION extra and defaults to 0 when missing.
				// Both branches update the time text. Only the first moves the seek bar, which can
				// be null because it is only looked up in the Stopped case.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Radio77468.this
							.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					Radio77468.this
							.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track text. A non-empty title is
				// blanked when the service is stopped and the status is not already the no-track
				// text, the same rule the Stopped case applies.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null)
						if (!statusText
								.equals(getString(R.string.no_track)) == true)
							title = "";
				}
				setTrackTitle(title);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without a message leaves the
				// title as it is.
				String message = intent
						.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/***********************************************************************************************
	 * Private methods
	 */

	private String buildNowPlayingText(AudioItem audioItem) {
		// Playing x (y,z) :a) b)
		String currentTrackText = "";
		// Builds "title (artist, album, year)" from the fields that are not empty, then adds the
		// uri for remote items. Without a title it falls back to the bare uri. Example: title
		// "Song", no artist, album "Hits", year "1995" gives "Song (Hits, 1995)". The result
		// always goes through the listening_to format, including for a null item, which formats an
		// empty string.
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean includeArtist = artist != null && artist.length() > 0;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				currentTrackText = audioItem.title;
				if (includeArtist || includeAlbum || includeYear) {
					currentTrackText += " (";
					if (includeArtist) {
						currentTrackText += artist;
						if (includeAlbum) {
							currentTrackText += ", ";
							currentTrackText += album;
						}
						if (includeYear) {
							currentTrackText += ", ";
							currentTrackText += year;
						}
					} else if (includeAlbum) {
						currentTrackText += album;
						if (includeYear) {
							currentTrackText += ", ";
							currentTrackText += year;
						}
					} else if (includeYear) {
						currentTrackText += year;
					}
					currentTrackText += ")";
				}

				// Remote items also show their source: the uri follows the text after a single
				// space.
				if (audioItem.isRemote()) {
					if (currentTrackText.length() > 0)
						currentTrackText += " ";
					currentTrackText += audioItem.uri;
				}
			} else {
				// Untitled items skip artist, album and year altogether. They show only the uri,
				// or nothing if the uri is empty.
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					currentTrackText = audioItem.uri;
				}
			}
		}
		currentTrackText = getString(R.string.listening_to, currentTrackText);
		return currentTrackText;
	}

	/**
	 * From API 23 (Android 6.0), writing system settings needs a separate user grant. Earlier
	 * versions have it once the app is installed, so the check returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays. It
	 * first publishes, as the manager's current playlist, one built from an expander that has only
	 * path, source, modes and owner set. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77468_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77468/radio_playlist_406541_432666_77468";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Repeat is fixed to OFF for the request. The receiver then copies the current playlist's
		// repeat mode onto the expanded result.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77468_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77468_track_files);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77468_track_titles);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77468_track_descriptions);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77468_track_types);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio77468_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// If the options menu does not exist yet, this only sets a flag, and onCreateOptionsMenu
		// starts the spinner later.
		startRefreshSpinner();
	}

	/**
	 * Returns false when the cache service is unbound or the path is null or empty. Otherwise the
	 * cache service turns the cache file name into a full path, and the result is whether that
	 * file exists on disk.
	 */
	private boolean fileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77468_activity_title);
	}

	/***********************************************************************************************
	 * Overriding methods for Android Lifecycle and AndromoActivity base class.
	 */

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

	/**
	 * Always yields "radio_event", because the literal is already lower case.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Player preferences live in a private file with a fixed name. This class writes REPEAT_MODE
	 * and PLAYLIST_MODE there.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The shuffle mode comes from the screen's playlist first, then from the bound service. With
	 * neither, it falls back to SEQUENTIAL. No stored preference is read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	// Request codes 1, 2 and 3 stand for ringtone types 1, 2 and 4.
	private void handleSetSoundPermission(int type, int index) {
		// The pending pair is stored first, because the permission callbacks only receive a
		// request code and need to know which track to use. Each path resets both to -1 once the
		// request is done or declined, either here or in onRequestPermissionsResult.
		pendingSetRingtoneType = type;
		pendingSetRingtoneIndex = index;
		// Without permission to write external storage, the user may first see a rationale dialog,
		// and its OK button makes the actual request. Otherwise the request goes out directly with
		// the type as its code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the request code, so
							// onRequestPermissionsResult can map it back to a sound type.
							ActivityCompat.requestPermissions(
									Radio77468.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingSetRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative button, and any other button value, drops the pending
							// request.
							pendingSetRingtoneType = -1;
							pendingSetRingtoneIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSetRingtoneType = -1;
						pendingSetRingtoneIndex = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// With the permission already held, the request type maps to a sound type at once: 1
			// to 1, 2 to 2 and 3 to 4. An unknown type does nothing, and the pending pair is still
			// cleared.
			switch (type) {
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			default:
				break;
			}
			pendingSetRingtoneType = -1;
			pendingSetRingtoneIndex = -1;
		}
	}

	/**
	 * setAsSound refuses to start unless this reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True for any non-null string that differs from lastBadHtml, so a null uri never counts as
	 * new. The track-info flow uses it to decide whether a live stream is queried again.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A missing telephony service counts as capable. Only a reported PHONE_TYPE_NONE rules the
	 * device out of ringtone setting.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares with isSameAs, not ==, so a playlist the service holds as a separate object still
	 * counts as this one. It is false while the service is unbound or no playlist exists.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis. The result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Unlike expandPlaylist, it starts no
	 * spinner.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.LOAD", null, this,
				Radio77468_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio77468_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Saved and restored under the "LastBad7Html" key. A live stream whose uri equals it gets an
	 * empty info result without a new query.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the manager. It decides whether onCreate
	 * loads a saved file, whether onRestart refreshes, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Gates playing track 0 in refreshPlaylistView and onServiceConnected once both the playlist
	 * and the service exist. It is cleared after use and reset to false in onCreate.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If the
	 * grant now exists and a request is pending, the flow resumes at the storage-permission step.
	 * Otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSetRingtoneType != -1
						&& pendingSetRingtoneIndex != -1) {
					this.handleSetSoundPermission(pendingSetRingtoneType,
							pendingSetRingtoneIndex);
				}
			} else {
				pendingSetRingtoneType = -1;
				pendingSetRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Prev and next go through the service only when it plays this
	 * playlist. Otherwise they just move the playlist's own current index and redraw, so the
	 * choice takes effect on the next play.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
			// counts as on and is switched off.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
				break;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
				switch (mode) {
				case OFF:
					String msg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				case ONE_TRACK:
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
				case ALL_TRACKS:
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
				default:
					break;
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null,
							Radio77468.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(
								Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Stop and pause are sent whenever a service is bound, even if it is playing another
			// screen's playlist.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// Play first hands this playlist to the service, so the TRACK_INDEX it sends refers to
			// this list. Nothing happens until the service is bound.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// The index is the playlist's current one, or 0 when there is no playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(
							"com.zalrabex.music90s.radio.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra(
							"com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
							3);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
		}
	}

	/**
	 * Menu items carry the playlist index as the item id and the action as the group id. An id of
	 * -1 and any unknown group go to the base class. Handled groups return true even when the
	 * action was skipped for lack of a playlist or permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
			case 6: // Show track info. This is a playlist item ID.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(item
							.getItemId());
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1: // Set ringtone. This is a playlist item ID.
				// A sound item acts only if that sound type is allowed. Without system-settings
				// write access the user is first sent to grant it, and the flow continues in
				// onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleSetSoundPermission(1, item.getItemId());
					} else {
						requestWriteSettingsPermission(1, item.getItemId());
					}
				}
				break;
			case 2: // Set notification sound. This is a playlist item ID.
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleSetSoundPermission(2, item.getItemId());
					} else {
						requestWriteSettingsPermission(2, item.getItemId());
					}
				}
				break;
			case 3: // Set alarm sound. This is a playlist item ID.
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleSetSoundPermission(3, item.getItemId());
					} else {
						requestWriteSettingsPermission(3, item.getItemId());
					}
				}
				break;
			case 4: // Share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item
								.getItemId());
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// buildNowPlayingText already wraps the text in listening_to. The
							// station name is used only if that text comes out empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										StationNames.getName(this,
												stationId));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 12: // Download. This is a playlist item ID.
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(item
							.getItemId());
					// Only downloadable items that are not live streams are fetched. A bound cache
					// service downloads directly. Otherwise a DOWNLOAD intent starts the cache
					// service with autoplay off.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
									.downloadFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.zalrabex.music90s.radio.extra.FROM_URI",
											audioItem.uri);
							serviceIntent
									.putExtra(
											"com.zalrabex.music90s.radio.extra.AUTOPLAY",
											false);
							startService(serviceIntent);
						}
					}
				}
			}
				break;
			case 11: // Download if needed, then play. This is a playlist item ID.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(item
							.getItemId());
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent apart from earlier ones.
						// PendingIntents whose intents match and whose codes are equal are treated
						// as one, and their extras are not compared.
						int requestCode = IdGenerator.nextId();
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
								item.getItemId());
						playIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
								3);

						if (playlist != null) {
							playIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
									playlist.id);
						}

						playIntent.putExtra(
								"com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77468_PlaylistManager.getPrefix());

						if (itemTitle != null && !itemTitle.isEmpty())
							playIntent.putExtra(
									"com.zalrabex.music90s.radio.extra.TITLE", itemTitle);
						{
							// The play intent also carries a PendingIntent for a LOAD of this
							// screen's playlist file, built with its own fresh request code.
							Intent serviceIntent = Radio77468_PlaylistManager
									.createLoadIntent(
											Radio77468.this,
											"Radio77468_playlist.json");
							PendingIntent loadIntent = PendingIntent
									.getService(Radio77468.this,
											IdGenerator.nextId(),
											serviceIntent, 0);
							playIntent
									.putExtra(
											"com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
											loadIntent);
						}
						// The play request becomes the cache service's callback. It is passed
						// directly when the service is bound, or otherwise in the AUTOPLAY_INTENT
						// extra with AUTOPLAY set to true.
						PendingIntent callbackIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);
						if (callbackIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, true, callbackIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent
										.putExtra(
												"com.zalrabex.music90s.radio.extra.FROM_URI",
												audioItem.uri);
								serviceIntent
										.putExtra(
												"com.zalrabex.music90s.radio.extra.AUTOPLAY",
												true);
								serviceIntent
										.putExtra(
												"com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
												callbackIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Cancelling a download needs a bound cache service. With none bound, the request is
			// ignored.
			case 13: // This is a playlist item ID.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist
								.getItem(item.getItemId());
						if (audioItem != null) {
							audioCacheService
									.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 19: // Delete from cache. This is a playlist item ID.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(item
							.getItemId());
					if (audioItem != null) {
						// Deletion happens directly when the cache service is bound. Otherwise a
						// DELETE intent carries the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.zalrabex.music90s.radio.extra.FROM_URI",
											audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 14: // Play. This is a playlist item ID.
			case 15:
			{
				int index = item.getItemId();
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
				break;
			case 16: // Pause
			{
				// Pause and stop act only when the chosen row is the current track of this
				// playlist inside the service. Autoplay is turned off before the request is sent.
				boolean playing = (audioService != null
						&& playlist != null && playlist.isSameAs(audioService
						.getPlaylist()));
				if (playing) {
					playing = playlist.isCurrentIndex(item.getItemId());
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null,
								Radio77468.this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: // Stop. This is a playlist item ID.
			{
				boolean playing = (audioService != null
						&& playlist != null && playlist.isSameAs(audioService
						.getPlaylist()));
				if (playing) {
					playing = playlist.isCurrentIndex(item.getItemId());
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null,
								Radio77468.this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 18: // This is a playlist item ID.
			{
				// For the row that is playing, playback stops and its cached size is reset. For
				// any other row, only the size is reset. The list redraws only when something
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(item.getItemId())) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						// The cache entry is reset only while the cache service is bound.
						// changed follows that.
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist
											.getUri(item.getItemId()),
									0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist
											.getUri(item.getItemId()),
									0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and the list and restores saved UI state. It then decides how the
	 * playlist arrives: loaded or expanded by the manager for expandable tracks, or built at once
	 * from resources otherwise. While the manager is already busy, it only restores the spinner
	 * state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77468_activity_title);

		// The controls stub is inflated with the radio controls layout. NO_ID keeps the id set
		// inside that layout on the inflated view.
		ViewStub page404 = (ViewStub) findViewById(R.id.music_controls);
		if (page404 != null) {
			page404.setLayoutResource(R.layout.radio_controls);
			page404.setInflatedId(View.NO_ID);
			View inflated = page404.inflate();
			if (inflated == null) {
				page404.setVisibility(View.GONE);
			}
		}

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

		// The list view is used without a null check here and in later methods, so the layout must
		// contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This is the app name used in the Share intent if the screen is empty
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean showingTrackInfo = false;
		// A restore brings back the track-info dialog data, the status text, the refresh flags and
		// expandability. A saved pending item also counts as showing track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Here, we can get an intent for a particular track that we want to
		// automatically play.
		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack, so a rotation does not replay the requested
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not already loading, expandability is worked out from the track
		// types and files arrays.
		if (!Radio77468_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio77468_track_types,
							R.array.Radio77468_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to a day old, unless track info
				// is being shown.
				long maxAgeMillis;
				// The field comes from the restore. The local flag is also set when a pending item
				// was saved. Either one forces a max age of 0. A day is 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 24 * 60 * 60 * 1000; // Day
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Tracks that need no expanding are added straight from the resource arrays and
				// shown without a round trip to the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Radio77468/radio_playlist_406541_432666_77468";
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
						R.array.Radio77468_track_files,
						R.array.Radio77468_track_titles,
						R.array.Radio77468_track_descriptions,
						R.array.Radio77468_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is mid-load, a fresh start still works out expandability, but a
			// restore keeps the saved values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio77468_track_types,
								R.array.Radio77468_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77468_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the screen rotation
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 means no toolbar color is known yet, so applyThemeColors reads one from the toolbar
		// theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info. Dialog 3 is the progress dialog shown while that info is fetched.
	 * Their contents are filled in onPrepareDialog, because managed dialogs are created once and
	 * then reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Radio77468.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Radio77468.this.showingTrackInfo = false;
						}
					}).create();
		}
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) creates it again. It acts only while a task is running.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is either forced into the toolbar or removed. The refresh item stays only
	 * when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the refresh item's reference lets the spinner start, including one requested
		// before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The info task is cancelled and the service reference dropped here. The service binding
	 * itself is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text comes from the active service's now-playing text plus a remote uri. Failing that,
	 * it comes from the current playlist item's text. As a last resort it names the station.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		String msg;
		switch (item.getItemId()) {
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String track = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (track != null && track.length() > 0
						&& !track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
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

			if (text.length() == 0)
				text = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			processed = true;
			break;
		// The shuffle items change mode without a toast. They still reach the base class, because
		// processed stays false.
		case R.id.shuffle_mode_on:
			msg = null;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			break;
		case R.id.shuffle_mode_off:
			msg = null;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			break;
		// The repeat items are handled only when there is a playlist. Without one, the base class
		// gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				msg = null;
				setRepeatMode(Playlist.RepeatMode.OFF, msg);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				msg = null;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				msg = null;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
				processed = true;
			}
			break;
		// Refresh first saves the list position, so restoreListPosition can return to it once the
		// expanded playlist is shown.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			processed = true;
			break;
		// This screen never scrolls to the current track. The item only reports that there is
		// none.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}
		if (!processed)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Every pause saves the scroll position, the playlist's player state and the current index.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when the text is not empty. A missing title falls back to
	 * a fixed string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String text = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height, and then applies the restored offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			// Live streams query stream info unless the uri equals lastBadHtml, in which case an
			// empty result is shown at once. Assets are read locally and other items are fetched
			// remotely. Every path ends by removing this dialog.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(
								new Radio77468$15(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask
								.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					// Asset items are read locally through the asset manager. Other non-live items
					// are queried remotely by uri.
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(
								new Radio77468$16(this, audioItem));
						trackInfoTask = metadataLoader;
						try {
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset files live under the playlist's folder when it has one. For
							// example, folder "music" with uri "a.mp3" opens "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							metadataLoader
									.execute(new AssetFileDescriptor[] { getAssets()
											.openFd(filename) });
						} catch (IOException e) {
							// If the asset cannot be opened, the task and pending item are cleared
							// and a runnable built from the item is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio77468$17(this, audioItem));
							}
						}
					} else {
						StreamInfoTask metadataTask = new StreamInfoTask(
								new Radio77468$16(this, audioItem));
						trackInfoTask = metadataTask;
						metadataTask
								.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item, for example after a restore, the progress dialog is
				// removed, with a toast, on the next loop turn.
				if (handler != null) {
					handler.post(new Radio77468$18(this));
				}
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
	 * Request codes 1 to 3 come from handleSetSoundPermission. A grant runs setAsSound with sound
	 * type 1, 2 or 4. The pending pair is cleared for every code, including codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSetRingtoneIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSetRingtoneIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSetRingtoneIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingSetRingtoneType = -1;
		pendingSetRingtoneIndex = -1;
	}

	/**
	 * When the activity comes back from the background, an expandable playlist is refreshed
	 * according to the manager's last status. EXPANDED starts a new expansion, and SAVED loads a
	 * file up to a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio77468_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // Day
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
	 * Marks that a configuration change is in progress before the base class supplies the retained
	 * object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing. Otherwise onCreate
		// reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState
						.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText",
				statusText);
	}

	/**
	 * Binds the audio service unless a bind is already done or requested, and registers the three
	 * local receivers. Each receiver is registered only once, because its field is null only after
	 * onStop. updatePlaybackUi does nothing until the service has connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register broadcast receiver for audio events
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			// Register broadcast receiver for playlist events
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
	 * cache syncing, unbinds and unregisters the receivers. The title and seek bar fields are
	 * cleared so they are looked up again, and the spinner stops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable
				&& !Radio77468_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		stopRefreshSpinner();
	}

	/**
	 * Item ids carry the row index and group ids carry the action, matching onContextItemSelected.
	 * An invalid position gets no entries at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as permission to be offered.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A real swatch color tints the controls bar, while -1 keeps its current background. Theme
	 * colors are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Negative indices, such as a click with no row, are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Moves the current index, then asks the service to play that index if the adapter has a row
	 * for it. If the service is not bound yet, it binds with the same intent and leaves the UI
	 * update to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the title view makes updatePlaybackUi look it up again and set the new
			// track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Creates the adapter on first use and reuses it afterwards, then restores the scroll
	 * position. Once a playlist and a service both exist, any AutoPlayTrack from the launch intent
	 * is tried once and then cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio77468));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				// Because && binds tighter, this reads: stopped, or paused while holding another
				// playlist. A playlist paused on this screen is left for the user to resume.
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Opens the system write-settings page for this package with request code 50, and
	 * onActivityResult resumes the pending sound request from there. Cancel, or any button other
	 * than OK, drops it.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingSetRingtoneType = type;
		pendingSetRingtoneIndex = index;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.zalrabex.music90s.radio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSetRingtoneType = -1;
					pendingSetRingtoneIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSetRingtoneType = -1;
				pendingSetRingtoneIndex = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Reads the index that saveListState stored, or 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1, plus the playlist's player state and current index. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * The manager saves whatever its current playlist is, so this one is published first. The
	 * intent only names the file.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.SAVE", null,
				this, Radio77468_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio77468_playlist.json");
		Radio77468_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Checks the storage, the playlist, the index, live streams and telephony in that order, and
	 * each failure ends with a toast. Only then does the ringtone service start with the item, its
	 * folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only sound type 1, the ringtone, requires telephony.
					if (!isPhoneCapable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The positive and negative buttons share one click listener, which tells them apart by the
	 * button constant.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * One Toast is reused, so quick mode changes replace the message instead of queuing new
	 * toasts. Null or empty messages are skipped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The spinner is the refresh item's expanded action view. Before the menu exists, a flag
	 * records the request. onCreateOptionsMenu then starts it, and the flag also survives a
	 * restore through the saved state.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start it once the menu item exists.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	// Brings a newly loaded playlist in line with the one the audio service
	// holds.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service holds another copy of the same playlist, the new playlist's current
		// index is set to the track the service is actually on. The service playlist's own index
		// is used if it still points at the current item; otherwise the item is searched for, then
		// its uri. An out-of-range result leaves the index as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				if (!existingPlaylist.matches(playlist)) {
					// A service playlist that neither matches nor isSameAs the new one is kept in
					// the service, and the method returns without handing over the new playlist.
					if (!existingPlaylist.isSameAs(newPlaylist))
						return;
					// A result of -1 at any step means the track was not found.
					int newIndex = existingPlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(existingPlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newIndex = newPlaylist.indexOf(currentTrack);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentTrack.uri);
						} else
							newIndex = -1;
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied whenever the service has a playlist, whether or not
				// the index had to be adjusted.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only for this playlist. An active service sets the title and time, where -1 means the
	 * position is unknown, and restarts the one-second progress tick while playing.
	 * removeCallbacks comes first so only one tick is ever pending.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button replaces play only while this playlist is playing. When another playlist
	 * plays, play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean stop = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (!stop)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!stop)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTime);
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getPlayerPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffle is set on both the screen's playlist and the service's playlist, which can be
	 * different objects, then stored as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences sharedPreferences = getPlayerPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * statusText is updated even without a view, so the text is kept in the saved state and shown
	 * again by onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Types are the sound constants 1, 2 and 4 used by setAsSound, not the request codes 1 to 3.
	 * Any other value throws.
	 */
	private String ringtoneTypeName(int type) {
		int id;
		switch (type) {
		case 1:
			id = R.string.ringtone;
			break;
		case 2:
			id = R.string.notification_sound;
			break;
		case 4:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Assigned only by cacheConnection. Every method that needs it checks it for null first.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Set by playerConnection and cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * On connect, the service's playlist and this screen's playlist are reconciled. An empty
	 * service takes this one, and a service holding the same playlist has its copy adopted here. A
	 * different playlist is left alone, and any pending autoplay runs afterwards.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null
					&& Radio77468.this.isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			{
				// We tell the audio service what playlist we're using and also
				// tell the activity what playlist is being played now.
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						// There's no playlist set - tell the service to set our
						// playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// The service has a matching playlist; prefer its copy.
						if (playlist.isSameAs(p)) {
							// The service's copy becomes the screen's playlist, so later index and
							// state changes in the service show up in the rows.
							playlist = p;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (playlistAdapter != null)
								playlistAdapter.setPlaylist(p);
						}
					}

					// A launch-requested track takes priority over the generic autoplay of track
					// 0, and both are cleared once they have been used.
					if (autoPlayTrack >= 0) {
						Radio77468.this.playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						Radio77468.this.playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Once connected, the cache service is pointed at its shared data file and preloads this
	 * screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder
					.serviceReference.get();
			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77468_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheServiceBinding = null;
		}
	};
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	private String statusText;
	/**
	 * True while a spinner start is waiting for the refresh menu item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is saved across restores.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private PendingLoader cacheServiceBinding;
	int trackInfoScrollY;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The item whose info is being fetched. It is non-null while dialog 3 waits for a result.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 in either field means no sound request is pending.
	 */
	private int pendingSetRingtoneType = -1;
	private int pendingSetRingtoneIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	String trackInfoShoutcast;
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Toast toast = null;

	private int swatchColor;
	private int toolbarColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	// Blinks the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick flips the visibility, so the time shows on every other tick.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	int stationId = -1;
	private boolean blinkVisible = false;
	/**
	 * Refreshes the position once a second. It reschedules itself only while the service still
	 * reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// This method returns -1 if the position isn't known yet
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						Radio77468.this.setCurrentTimeText(TimeFormatter
								.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText("0:00");
					}
					// A position of -1 is passed to the seek bar unchanged, and the text shows
					// 0:00.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// This method returns -1 if the position isn't known yet
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * -1 means no track was requested. It is set from the AutoPlayTrack extra on a fresh start.
	 */
	private int autoPlayTrack = -1;
	private int screenRotation = -1;

	/***********************************************************************************************
	 * UI Helpers
	 */

	private void applyThemeColors(int toolbarColor) {
		// With -1, the toolbar text color comes from the toolbar theme, or the field keeps its
		// value when there is no theme. The accent color defaults to that text color and is then
		// taken from the theme. The play, pause and stop buttons, the title and the time are
		// tinted with the toolbar color.
		if (toolbarColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, theme));
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		this.accentColor = this.toolbarColor; // Default accent color is text
												// color.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils
					.getThemedContext(this, theme), this.toolbarColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.toolbarColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.toolbarColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);

	}

	/**
	 * For a real result, the title gets the stream's song title after a blank line, and the stream
	 * section lists status, current and unique listeners, peak, max and bitrate, one per line. The
	 * empty result leaves only the item's title and description. Artist, album and year are always
	 * cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo2 result) {
		String shoutcastText;
		// The empty result is recognised by identity with TrackInfo2.empty(), not by its contents.
		if (result != null && result != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
					: audioItem.title;
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
	 * info dialog, with the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio77468.this.removeDialog(3);
					Radio77468.this.setTrackInfo(audioItem, result);
					Radio77468.this.trackInfoScrollY = 0;
					Radio77468.this.showingTrackInfo = true;
					Radio77468.this.showDialog(2);
					Radio77468.this.isNewHtml(audioItem.uri);
				}
			});

		}
	}

	/**
	 * These static helpers let other classes in the package show a result or reset the track-info
	 * fields on a given instance.
	 */
	static void showLiveTrackInfo(Radio77468 radio, AudioItem audioItem, TrackInfo2 result) {
		radio.showTrackInfo(audioItem, result);
	}

	static void clearTrackInfoTask(Radio77468 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77468 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77468 radio) {
		radio.trackInfoScrollY = 0;
	}

	// Brings the cache states of the playlist items in line with the cache
	// service and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every member the task uses is reached through this activity field.
		 */
		Radio77468 activity;

		/**
		 * Walks every playlist item and stops early when cancelled. Each cache entry is checked
		 * against the disk: a cached flag without its file is cleared, and a DOWNLOADED entry
		 * becomes cached if the file exists or NONE if it does not. Returns whether anything
		 * changed, so onPostExecute knows to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both flags come from NetworkState. The first gates every file check, and the
				// second gates starting queued downloads.
				boolean storageAvailable = NetworkState.isConnected();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is the empty item, so no
					// row counts as current.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// Only items the cache service already knows are reconciled. Others go
							// straight to the current-row check below.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.fileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed. A
								// PLAYING or STREAMING mark on any row other than this playlist's
								// current one is reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the player: streaming, playing or
							// paused. Any other player state leaves the row unchanged and moves on
							// to the next item.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run. Rows with nothing to
					// update are skipped with continue, so changed marks only real updates.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.fileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn on the main thread only when the pass finished without cancellation and
		 * changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
