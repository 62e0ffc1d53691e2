/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and context-menu actions to a bound AudioService as
 * started-service intents. onStart binds to the audio service and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so service
 * broadcasts only reach the screen between those two calls. The playlist field is shared with the
 * service: on connect the activity either hands its list over or adopts the service's own instance
 * when isSameAs holds, and most UI updates first check isPlayingCurrentPlaylist. Loading and
 * expanding go through Radio77480_PlaylistManager, whose broadcasts replace the playlist and
 * refresh the adapter. Track info is fetched behind a progress dialog and then shown in a second
 * managed dialog whose text survives instance-state saves.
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

public class Radio77480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and set back to null in onStop, so a null field means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Cancelled and cleared in onStop; its background work reads this activity's playlist and both
	 * service fields.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
	 * so calls made before onServiceConnected find it null, which is why nearly every action
	 * checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected start
	 * AudioCacheService with an intent carrying the same data.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	
	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills it on
	 * every showDialog, and removeDialog forces a rebuild next time.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. onSaveInstanceState reads it from the live view,
	 * onCreate restores it (default 0), onPrepareDialog reapplies it, and showTrackInfo resets it
	 * to 0 for new info.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text for the info dialog's sections. A null or empty value hides that section's heading,
	 * line and text in onPrepareDialog. All six go into the saved instance state and come back in
	 * onCreate.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info the progress dialog must fetch. It is set before
	 * showDialog(PROGRESS_DIALOG) because onPrepareDialog reads it to start the request, and it is
	 * parcelled into the saved state so a recreated activity can tell a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info request; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with an item uri by isNewTrackInfo and saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Result of Playlist.isExpandable for this station's track arrays. It decides whether onCreate
	 * loads a saved list, whether onRestart reloads or expands, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoPlayTrack is pending, track 0 is played once both the playlist and the
	 * service exist, and the flag is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, whose expanded action view shows progress. It is null until the
	 * options menu exists, or when the menu removes the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the progress once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it;
	 * gates filling the dialog and saving its scroll.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	
	private PendingLoader pendingLoader;

	private SeekBar seekBar;
	private TextView timeCurrentView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Stays -1 until onCreate picks StationNames' default index; it supplies the station name for
	 * share text when nothing else is available.
	 */
	int stationId = -1;
	
	/**
	 * The sound type and row remembered while a permission request or confirm dialog is pending,
	 * because its result arrives in a later callback. Both go back to -1 once the request is
	 * handled or declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	// Permission request codes, one per kind of sound
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult. It is kept
	 * apart from the sound-type codes 1 to 3, which go through onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	private static final String MATERIAL_LIBRARY = "material";
	private static final String RADIO_CATEGORY = "Radio";

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the previous
     * one instead of stacking another toast.
     */
    private Toast toast = null;

	private static boolean useAnalytics = true;
	/**
	 * Shared helper that isParentReachable asks with the material library name.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private String statusText;
	/**
	 * ARGB white with alpha 0xdf (223 of 255); both colors keep this value until
	 * applyToolbarColors replaces them.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
    private int toolbarSwatchColor;
	
	/**
	 * serviceBinding keeps onStart from starting a second bind while one is already under way;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Feature switches for the track context menu, checked both when the menu is built and again
	 * when an item is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Whether the options menu keeps the share item as an always-visible action.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Toggled on each blink tick; decides whether the next tick shows or hides the time view.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the track-info dialogs are shown through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;

    /**
     * Row to play, taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. Whichever of the service connection and refreshPlaylistAdapter acts first
     * consumes it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Runs when the audio-service bind completes. It refreshes the controls, restarts the pause
	 * blink, reconciles the two playlists, and then performs any autoplay that was waiting for the
	 * service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			
			// A paused service that holds this playlist starts the time blink, matching the Paused
			// branch of AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Make sure adapters is using the playlist managed by the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's list. A service already holding the same
				// list keeps its own instance, and the activity and adapter switch to it, so index
				// and state changes made by the service show in the rows. A service holding a
				// different list is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

                // A specific row wins over the generic autoplay flag; each request is cleared
                // after one play, so a reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
				else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service and gives it the current cache file name and the
	 * station's cache file to preload; a disconnect drops the bound flag and pendingLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77480_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each run flips the time view between visible and invisible. It is started when playback
	 * pauses; every other playback state stops it and forces the view visible, so the time never
	 * stays hidden.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null)
				return;
			
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Shows the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the chain ends by itself once playback stops. A position of -1 displays "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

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
					seekBar.postDelayed(this, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For title "Song", album "Album", artist "Band" and year
	 * "1995" the argument is "Song (Album, Band, 1995)". With only artist and year it is "Song
	 * (Band, 1995)". A remote item gets a space and its uri appended. Without a title, the uri
	 * alone is used. The result is passed to the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;

				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;

				// Album, artist and year are joined with ", " inside one pair of parentheses,
				// skipping any that are empty.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) { 
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				// An untitled item falls back to its uri; if that is empty too, the format string
				// receives an empty argument.
				String description = item.uri;
				if (description != null && description.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The type and row are stored first because the grant arrives later in
	 * onRequestPermissionsResult, which uses the row. With storage permission already granted, the
	 * sound is set at once and the pending fields are cleared. Otherwise a rationale dialog or a
	 * direct request is made, with the sound type (1, 2 or 3) as the request code.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the sound type, which
										// onRequestPermissionsResult switches on to pick the
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Radio77480.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel and any other button clear the pending request,
										// so a later permission result has no row left to act on.
										pendingPermissionType = pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Maps the request codes to RingtoneManager types. For example, code 2 becomes
			// TYPE_NOTIFICATION.
			switch (ringtoneType) {
			case RINGTONE_TYPE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_TYPE:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_TYPE:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this station's playlist file. maxAge is in
	 * milliseconds; onCreate passes 86400000 (24 hours) or 0. PlaylistManagerReceiver listens for
	 * the manager's LOADED and NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.action.LOAD", null, this, Radio77480_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77480_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the pending request at once, then posts to the handler so the dialog work runs on the
	 * handler's looper whatever thread the caller is on. There it drops the progress dialog, fills
	 * the info fields and shows TRACK_INFO_DIALOG.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 result) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					String text;
					// Compared by reference against TrackInfo2.empty(). The song title is added
					// after a blank line only when it is non-empty. Example: title "Station" and
					// song "Band - Song" give "Station", a blank line, then "Band - Song".
					if (result != null && result != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						text = result.getSongTitle().length() > 0 ? trackItem.title + newline + newline + result.getSongTitle() : trackItem.title;

						// Five lines of stream statistics: online or offline (any nonzero status
						// means online), current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners)+ newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						text = trackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoTitle = text;

					// Artist, album and year are blanked, so for this path onPrepareDialog shows
					// only the title, stream statistics and description sections.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewTrackInfo(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Package-level entry points that act on a given activity's track-info state: showing a
	 * result, or clearing the pending task, the pending item or the dialog scroll.
	 */
	static void showLiveTrackInfo(Radio77480 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77480 radio) {
		radio.pendingTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77480 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77480 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Sets the shuffle mode on both the local list and the service's list, which can be separate
	 * objects, and commits it synchronously under "PLAYLIST_MODE". A null or empty message shows
	 * no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlaylistPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local list, and commits it under
	 * "REPEAT_MODE"; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlaylistPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, so the listener must switch on the button id; dismissing
	 * with back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}
	
	/**
	 * Shows pause and hides play only when playing is true and the service holds this playlist; in
	 * every other case play is visible. Missing button references are looked up again on each
	 * call.
	 */
	private void updateControlButtons(boolean playing) {
		boolean ok = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
	    }
		if (playButton != null) {
			if (ok) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
		if (pauseButton != null) {
			if (ok) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
	 * uri counts as new.
	 */
	private boolean isNewTrackInfo(String currentBadHtml) {
		return (currentBadHtml != null && !currentBadHtml.equals(lastBadHtml));
	}
	
	/**
	 * Remembers the type and row, then offers the system screen that grants write-settings access
	 * for this package. onActivityResult receives WRITE_SETTINGS_PERMISSION_REQUEST and retries
	 * setRingtoneWithPermission with the remembered values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = pendingPermissionTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = pendingPermissionTrack = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. A service with no list simply receives
		// the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service still holds the old local list, index recovery is skipped. If it
				// holds a list that is neither the old one nor the same as the new one, the method
				// returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// When the service's index does not point at its current item, that item is
					// looked up in the new list, first as the same item and then by uri. For
					// example, an item at row 5 of the new list gives index 5, and setCurrentIndex
					// is only called for a valid index.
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows draw the right state
				// once it is handed over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    private void showToast(String message) {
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

	/**
	 * A textColor of -1 means "use the toolbar theme's text color". Since -1 is also opaque white,
	 * that color cannot be passed in directly. Without a toolbar theme (id 0), the previous
	 * textColor stays. The accent color becomes the secondary color, with textColor as its
	 * fallback. The play, pause and stop buttons are then tinted and the title and time texts
	 * recolored.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context toolbarColor = ThemeUtils.getThemedContext(this, theme);
				textColor = ThemeUtils.getTextColor(toolbarColor);
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		secondaryColor = this.textColor;
		
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, theme);
			secondaryColor = ThemeUtils.getAccentColor(toolbarColor, this.textColor);
		}
		
		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {	
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		
		buttonView = (ImageView) findViewById(R.id.stop);
		if (buttonView != null) {	
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has telephony. Each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		} else {
			item = null;
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
		
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily, because onStop does not clear it but the controls are
	 * inflated from a stub.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
	    }
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Moves the local list's current index first, even when no service is bound yet. With an item
	 * and a service, it hands over this list and sends the play action with the row index. Nulling
	 * trackTitleView makes updatePlaybackUi, which only sets the title while that field is null,
	 * show the new title. An unbound service is bound with the same play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Make sure the service is using our playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(intent);
			
			trackTitleView = null;

			if (!serviceBound) {
                serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Stores the text in statusText, which is saved in instance state and checked by the Stopped
	 * and now-playing-text handling.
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
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(stringId);
	}
	
	/**
	 * Lower-cases the category, so "Radio" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return RADIO_CATEGORY.toLowerCase() + "_event";
	}
	
	/**
	 * Rebuilds the playlist from the station's resource arrays through the manager service. The
	 * builder is published with the static setter before the intent is sent, with the current
	 * shuffle mode and repeat OFF; the receiver later restores the repeat mode the list had.
	 * Progress shows until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, hides
	 * it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77480_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77480/radio_playlist_406541_432666_77480";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.ownerClassName = getClass().getName();

        Radio77480_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77480_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77480_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77480_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77480_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77480_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist, then
	 * scrolls to the saved row. Autoplay starts only when the service is stopped, or paused on a
	 * different list, so a playing service or one paused on this list is left alone. A pending row
	 * is cleared even when it is not played.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77480);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!samePlaylist)) {
					// Set audio service to use the new playlist right now
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!samePlaylist)) {
					// Set audio service to use the new playlist right now
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing more to do.
				return;
			}

			autoPlayPending = false;
		}
	}
	
	/**
	 * Private preferences file that holds the shuffle and repeat modes written by setPlaylistMode
	 * and setRepeatMode.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Takes the mode from the local list first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences; with nothing
	 * saved, it scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when there is none (NO_POSITION), together with the
	 * list's player state name and current index.
	 */
	private void saveListPosition() {
        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * True only when both the service and the playlist exist and the service's list is the same as
	 * this one; it gates most UI updates from the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean yes = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		
		return yes;
	}

	/**
	 * Before API 23 (M) this is always true; from M on, the system write-settings grant decides.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		
		return can;
	}

	/**
	 * Counts as having telephony when no TelephonyManager is available, and otherwise when the
	 * phone type is not PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			has = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return has;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view now, or, before the menu exists, sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view if the item exists and always drops any deferred progress
	 * request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. While the service is active it sets the
	 * title once, shows the position, and restarts progressUpdater one second later; removing the
	 * callback first keeps only one update chain running. An inactive service shows "0:00". The
	 * buttons follow isPlaying either way.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Publishes the current playlist through the static setter before sending the save intent for
	 * this station's file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.action.SAVE", null, this, Radio77480_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77480_playlist.json");
		
		Radio77480_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored; any other row is played.
     */
    @Override
    public void onTrackClick(int childAdapterPosition) {
        if (childAdapterPosition < 0) {
            return;
        }
		playTrack(childAdapterPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each context item carries the row as its item id and the action as its group id: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. The ringtone item also requires
	 * telephony; the info item needs a non-null item at that row.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77480_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return RADIO_CATEGORY;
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
	 * Asks the shared helper whether the parent screen can be reached with the material library.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, MATERIAL_LIBRARY);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns from the write-settings screen. If access is now granted and a request is pending,
	 * it resumes, and setRingtoneWithPermission then checks storage permission. Otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			if (canWriteSettings()) {
				// Both pending fields must still be set; a request cleared in the meantime is not
				// resumed.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = pendingPermissionTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts at the list's current index, or at 0 without
	 * a list. Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Set audio service to use our playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
	
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service plays this list, previous and next are sent to it. Otherwise only
			// the local cursor moves and the rows redraw, and no playback starts.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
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
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the row position as their item id and the action as their group id,
		// as added in onCreateTrackContextMenu.
		int position = item.getItemId();
		// An item id of NO_POSITION (-1) does not name a row, so it goes to the superclass.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		switch (item.getGroupId()) {
		// For sound items, write-settings access is checked first; setRingtoneWithPermission then
		// handles the storage permission. Each action is also ignored when its feature switch is
		// off.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RINGTONE_TYPE, position);
				} else {
					requestWriteSettingsPermission(RINGTONE_TYPE, position);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(NOTIFICATION_SOUND_TYPE, position);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, position);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ALARM_SOUND_TYPE, position);
				} else {
					requestWriteSettingsPermission(ALARM_SOUND_TYPE, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem itemToShare = playlist.getItem(position);
					if (itemToShare != null) {
						String text = buildNowPlayingText(itemToShare);
						// Share text falls back to the station name when the built text is empty.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					// The item is stored before the progress dialog is shown, because
					// onPrepareDialog reads pendingTrackItem to start the info request.
					pendingTrackItem = trackItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		// Download with autoplay, only for downloadable items that are not live streams. It builds
		// a PendingIntent that will play this row through AudioService, with a nested
		// PendingIntent that reloads the playlist file. Separate IdGenerator request codes keep
		// the two PendingIntents from being treated as the same one. The bound cache service is
		// used when available; otherwise the same data goes to AudioCacheService as a DOWNLOAD
		// intent.
		case 11:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					int autoPlayRequestCode = IdGenerator.nextId();

					String trackName = cacheItem.title;

					Intent autoPlayIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
					autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

					if (playlist != null) {
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
					}
					autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77480_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty()) {
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackName);
					}

					Intent playlistIntent = Radio77480_PlaylistManager.createLoadIntent(this, "Radio77480_playlist.json");
					autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri, false, true, autoPlayPendingIntent);
						} else {
							intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download without autoplay, under the same item checks, through the bound service or a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(cacheItem.uri);
					} else {
						intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", cacheItem.uri);
						intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the choice does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem != null) {
					audioCacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		// Both play choices start the chosen row through playTrack.
		case 14:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause acts only when the service holds this list and the row is its current track; other
		// rows do nothing.
		case 16:
			if (audioService != null && playlist != null) {
				boolean playingDesiredTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);

				if (playingDesiredTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Stop follows the same rule as pause: only the current row of the service's list.
		case 17:
			if (audioService != null && playlist != null) {
				boolean playingDesiredTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);

				if (playingDesiredTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Stops playback when the row is the current track, then records the cached size 0 with
		// the bound cache service. For other rows only the size is reset. Rows redraw only when
		// something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean playingDesiredTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);

				boolean changed = false;
				if (playingDesiredTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					}

					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(position), 0);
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
		// Deletes the cached file through the bound service, or with a DELETE intent when the
		// service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem != null) {
					if (audioCacheService == null) {
						intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", cacheItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(cacheItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every handled group returns true, even when its checks skipped the action.
		return true;
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, and the
	 * saved state is restored before the playlist branch, because showingTrackInfo and the pending
	 * item decide the load's max age. If the manager is already loading or expanding, its work is
	 * reused. Otherwise an expandable list is loaded from file, and a fixed list is built straight
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77480_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
		    if (inflated == null) {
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

		// The recycler is expected in the layout: later code calls it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean restored = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means an info fetch was interrupted, which makes the later load use
			// a max age of 0.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restored = pendingTrackItem != null;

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
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity after
		// rotation does not replay the track.
		if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is busy, expandability is computed only on a fresh start; on
		// recreation the saved values are kept. Progress is shown only for expanding, not for
		// loading.
		if (Radio77480_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77480_track_types, R.array.Radio77480_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Radio77480_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77480_track_types, R.array.Radio77480_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// freshStart is true on a fresh start, false when a track-info dialog or request is
				// being restored. Fresh starts load with a max age of 86400000 ms (24 hours), and
				// restores load with 0.
				boolean freshStart = !showingTrackInfo && !restored;
				startPlaylistLoad(freshStart ? 86400000L : 0);
			} else {
				// A fixed playlist is built from the four track arrays and shown right away,
				// without the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio77480/radio_playlist_406541_432666_77480";

				builder = builder.addTracks(this, R.array.Radio77480_track_files, R.array.Radio77480_track_titles, R.array.Radio77480_track_descriptions, R.array.Radio77480_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * The info dialog's OK button and its cancel both clear showingTrackInfo. Cancelling the
	 * progress dialog cancels a running request and removes the dialog, so the next showDialog
	 * builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		int messageId;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);

			messageId = R.string.getting_track_info;
			progressDialog.setMessage(getString(messageId));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel with no running task leaves the dialog registered.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;

						removeDialog(PROGRESS_DIALOG);
					}
				}
			});

			dialog = progressDialog;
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
		
		// The share item is forced to an always-visible action with a share icon, or removed when
		// shareMenuShown is false.
		if (shareMenuShown) {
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

		// The refresh item is kept only for expandable lists, and a progress request made before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info request and drops the service reference, so any later callback finds
	 * no service.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// Refresh saves the scroll position, then expands the playlist from resources. Share uses
		// the service's now-playing text when it is active, unless that text is the no_track
		// string, plus the uri of a remote item; otherwise the local current item; and otherwise
		// the station name.
		switch (item.getItemId()) {
		case R.id.refresh:
			handled = true;
			
			// Kick off playlist load
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String status = audioService.getNowPlayingText();
				if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, status);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices apply and count as handled only when a playlist exists.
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
		case R.id.goto_current_track: {
			// This choice always reports no current track.
			handled = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
	    }
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		configChanging = false;
	}

	/**
	 * For the info dialog, each of artist, album, year, stream and description is shown with its
	 * heading and line only when its text is non-empty. The saved scroll is applied in a posted
	 * runnable, after the text has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView textView;
		View labelView, lineView;
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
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
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// For the progress dialog, the request is chosen by item kind. A live stream with a
			// new uri uses StreamInfoTask2; a bundled asset uses MetadataLoader on an asset file
			// descriptor; any other item uses StreamInfoTask. Each task is kept in pendingTask so
			// a cancel can stop it.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				// For live streams, a uri for which isNewTrackInfo is false skips the request and
				// shows the dialog with TrackInfo2.empty(), which gives just the title.
				if (item.type.isLiveStream()) {
					boolean newInfo = isNewTrackInfo(item.uri);
					if (newInfo) {
						pendingTrackItem = item;

						StreamInfoTask2 task = new StreamInfoTask2(new Radio77480$15(this, item));
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;

					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(new Radio77480$16(this, item));
						pendingTask = task;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the uri. For example,
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty or
							// null folder leaves the uri alone.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
							task.execute(assetDescriptor);
						} catch (IOException e) {
							// A missing asset clears the pending fields, and the info dialog
							// opens with the item's own title and no tags.
							e.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Radio77480$17(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(new Radio77480$16(this, item));
						pendingTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item the dialog has nothing to fetch, and the handler runs a
				// Radio77480$18 built for this activity.
				if (handler != null) {
					handler.post(new Radio77480$18(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type given to requestPermissions. The sound is set only when
	 * the first result is a grant, and the pending fields are cleared afterwards in every case,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_TYPE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_TYPE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_TYPE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionType = pendingPermissionTrack = -1;
	}

	/**
	 * Runs when the screen comes back after being stopped. For expandable lists it refreshes ads;
	 * an EXPANDED status expands again, and SAVED reloads with a max age of 86400000 ms (24 × 60 ×
	 * 60 × 1000). Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio77480_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload playlist
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The pending item is written only when set, because onCreate treats its presence as an
	 * interrupted fetch. The dialog scroll is read from the live view only while the dialog is
	 * showing; otherwise no scroll is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	
	/**
	 * Binds with the START action and BIND_AUTO_CREATE unless a bind is done or under way. Each
	 * receiver registers only while its field is null, so a second onStart without an onStop does
	 * not register it twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds only if bound, and unregisters all three receivers. Title and seek bar
	 * references are nulled so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable &&
				!Radio77480_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
            serviceBinding = false;
		}

		// Unregister broadcast receiver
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

		hideRefreshProgress();
	}

    /**
     * A primary color of -1 leaves the controls background unchanged. The secondary color goes to
     * applyToolbarColors, where -1 again means "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(secondaryColor);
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

	/**
	 * Reacts to playlist manager results. A loaded or expanded list replaces the local one but
	 * keeps the current repeat and shuffle modes, is synced into the service, and refreshes the
	 * rows. NOT_LOADED falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING
	 * hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the playlist field is replaced, since it compares the
				// service's list with the old local list; a service with no list also counts.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77480_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded list keeps the current repeat mode and gets the shuffle mode from
					// getPlaylistMode, whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The sync runs before the adapter refresh so autoplay in
					// refreshPlaylistAdapter sees the service's updated list. A freshly loaded
					// list is saved back at once.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Kick off playlist load
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded list goes through the same steps as a loaded one, except that it is
				// not saved here and the refresh progress is hidden.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77480_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshProgress();
			} else if ("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

				if (stateString != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					
					switch (state) {
					case ERROR_EXPANDING :
						hideRefreshProgress();
						break;
					default :
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every service broadcast is ignored unless the service holds this playlist. State changes
	 * update the title, buttons, seek bar, time and blink, and then redraw the rows; position
	 * changes update the time; text changes update the title; errors show the message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; a missing extra or an
				// unknown name throws. Any state not listed here only triggers the row redraw
				// below.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);
						
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// Playing goes through updatePlaybackUi, which restarts the one-second
						// progress chain.
						updatePlaybackUi();

						updateControlButtons(true);
						
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						break;
					case Paused:
						updateControlButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						
						break;
					case Stopped:
						// Stopped resets the position to zero, and clears the title when it still
						// holds a real track name rather than the no_track string.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updateControlButtons(false);
						
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// See if the status text is set to a meaningful value
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

                        break;
				}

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
				// An empty text becomes the no_track string. When the service is already stopped
				// and the title still shows a real track, the new text is blanked. For example,
				// statusText "Song" with a stopped service gives "".
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				
				if (text != null && text.length() != 0) {
					// See if the service is already stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// See if the status text is set to a meaningful value
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist row with the files on disk in the
	 * background, then redraws the rows on the UI thread if any record changed. The activity field
	 * must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
		Radio77480 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean fromCache) {
			// Skipped after a cancel, such as the one onStop issues.
			if (!isCancelled() && fromCache) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
            Playlist playlist = activity.playlist;

			boolean cacheUpdated = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean canUseNetwork = NetworkState.isConnected();
	            boolean canDownload = NetworkState.isDownloadAllowed();

				String fileName;
				boolean playingThisPlaylist = false;
                AudioItem currentItem = null;

				// Check if we are playing this list
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, currentItem becomes
                        // AudioItem.empty() and playingThisPlaylist is false, so no row is marked
                        // as playing.
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        fileName = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            // A row flagged as cached keeps the flag only when the network is
                            // reported connected, its file name is non-empty and the file exists;
                            // otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean exists = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);

                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // QUEUED rows start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING records on any row other than the service's
                                // current item are reset to STOPPED.
                                boolean isNowPlaying = !playingThisPlaylist || !isCurrentItem;
                                if (isNowPlaying) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);

                                    cacheUpdated = true;
                                }
                            }
                        }

                        // Mark the cache state of the track being played
                        if (playingThisPlaylist && isCurrentItem) {
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused. Any other service state leaves
                            // the record unchanged and moves on to the next row.
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fileName, cacheState);

                            cacheUpdated = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; no playing states are
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        fileName = item.uri;

                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            if (cacheItem.cached) {
                                boolean exists = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);

                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }

			} else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

			}
			
			return cacheUpdated;
		}
	}
}
