/*
 * Hosts a radio playlist screen that lists tracks, drives playback through a bound AudioService,
 * and keeps the list and the controls in step with that service's state. In onCreate the playlist
 * is either built straight from resource arrays or requested from Radio85952_PlaylistManager,
 * which later answers through local broadcasts that replace the playlist field and refresh the
 * adapter. onStart binds AudioService and registers three LocalBroadcastManager receivers; onStop
 * saves the playlist, unbinds and unregisters them, so UI updates from the service only arrive
 * while the activity is started. Context-menu actions set ringtones after a write-settings and
 * storage-permission flow, share text, fetch track info behind a progress dialog, and control the
 * audio cache. The playlist, audioService, pendingRequestCode/pendingRingtoneType and
 * pendingItem/pendingTask fields carry state between these asynchronous steps.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * track-click and context-menu callback, so PlaylistAdapter is constructed with this activity in
 * all three roles.
 */
public class Radio85952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Used both as the runtime-permission request code and as the action selector in
     * requestRingtoneAction and onRequestPermissionsResult; the three values must stay distinct
     * and differ from the write-settings activity request code 50.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Name of the SharedPreferences file where setPlaylistMode and setRepeatMode store the
     * PLAYLIST_MODE and REPEAT_MODE enum names.
     */
    private static final String SETTINGS_FILENAME = "com.zalrabex.music90s.radio.AudioActivity";
    /**
     * Playlist file name handed to the playlist manager for load, expand and save, so all three
     * operations work on the same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Radio85952_playlist.json";
	private static final String CACHE_FILENAME = "Radio85952_cache.dat";
    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; the finished info
     * dialog uses id 2, and onCreateDialog and onPrepareDialog switch on both.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 3;
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no station index has been chosen yet; onCreate replaces it with
	 * StationNames.getDefaultIndex, and share falls back to that station's name.
	 */
	int sourceId = -1;

	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Radio85952.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents and scroll offset, written to and read from the instance-state
	 * bundle so the dialog can be rebuilt with the same text after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched and the task doing it; both are cleared together when the
	 * result arrives, when the dialog is cancelled or when the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared against a stream uri by isNewBadHtml before a live-stream fetch starts; it is saved
	 * and restored across instance state under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * -1 in this field and in pendingRingtoneType means no ringtone request is waiting; both are
	 * set together before a permission or settings screen and reset together when that flow ends
	 * either way.
	 */
	private int pendingRequestCode = -1;

	private int pendingRingtoneType = -1;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Placeholder tint values; applyToolbarColors overwrites both in onCreate and again whenever
     * onToolbarSwatchReady delivers a palette.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected, while bindRequested marks that bindService
     * was already called, so onStart does not bind twice before the connection arrives; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from
     * showTrackInfo and onPrepareDialog run on that thread's looper.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it is consumed once, either
     * when the service connects or when the playlist view is refreshed, and then set back to -1.
     */
    private int autoPlayIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PendingLoader cacheTaskHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs by
     * BlinkController make the elapsed time blink while playback is paused.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {

        @Override
		public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Shows the service's position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop stops on its own after pause or stop; a position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
		public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(getTimeText(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(getTimeText(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * On connect, pulls the service instance out of the binder's reference, refreshes the
     * now-playing UI, starts the blinker if this playlist is paused, then reconciles playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds an equivalent non-empty playlist, the
                    // activity adopts the service's object so both share one current index and
                    // player state; a different non-empty playlist is left in the service
                    // untouched.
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
                // An explicit auto-play index takes priority over pendingAutoPlay, which starts
                // from track 0; both flags are cleared after use so a later reconnect does not
                // restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound it is pointed at its current file name and asked to preload
     * this activity's cache file; cacheBound records that the binding is live.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(CACHE_FILENAME);
        }

        @Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTaskHolder = null;
        }
    };

    private static String getTimeText(int seekPosition) {
        return TimeFormatter.format(seekPosition);
    }

	/**
	 * Builds the share text as title followed by album, artist and year in parentheses, skipping
	 * empty parts; for example title "Song", empty album, artist "Band", year "1995" gives "Song
	 * (Band, 1995)". Remote items get a space and their uri appended, and items without a title
	 * use their uri alone. The label is then formatted through the listening_to string resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbumInfo = (album != null) && (album.length() > 0);
				boolean hasArtistInfo = (artist != null) && (artist.length() > 0);
				boolean hasYearInfo = (year != null) && (year.length() > 0);
				if ((hasAlbumInfo) || (hasArtistInfo) || (hasYearInfo)) {
					// The opening parenthesis is only added when at least one of album, artist or
					// year is non-empty, so a bare title never gets empty brackets.
					label = title + " (";
					if (hasAlbumInfo) {
						label = label + album;
						if (hasArtistInfo) {
							label = label + ", " + artist;
						}
						if (hasYearInfo) {
							label = label + ", " + year;
						}
					} else {
						if (hasArtistInfo) {
							label = label + artist;
							if (hasYearInfo) {
								label = label + ", " + year;
							}
						} else {
							if (hasYearInfo) {
								label = label + year;
							}
						}
					}
					label = label + ")";
				} else {
					label = title;
				}
				if (item.isRemote()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + item.uri;
				}
			} else {
				String text = item.uri;
				if ((text != null) && (text.length() > 0)) {
					label = item.uri;
				}
			}
		}
		String text = getString(R.string.listening_to, new Object[] { label });
		return text;
	}

	/**
	 * The second argument is the track position taken from the context-menu item id and is
	 * forwarded as setAsRingtone's trackIndex. Both values are stored first because the permission
	 * dialog and onRequestPermissionsResult need them after this method returns.
	 */
	private void requestRingtoneAction(int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		// Check WRITE_EXTERNAL_STORAGE has been granted by the user
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the request is deferred to a confirm dialog; OK
			// requests the permission with pendingRequestCode, while Cancel, any other button and
			// dismissing the dialog all clear the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio85952.this, new String[]{Manifest.permission
												.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// Requests the permission directly; the answer comes back in
				// onRequestPermissionsResult under the same request code, which maps it to the
				// matching RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted, so the request code is mapped to its RingtoneManager
			// type at once, for example SET_ALARM_REQUEST to TYPE_ALARM; an unknown code does
			// nothing.
			switch (requestCode) {
				case SET_RINGTONE_REQUEST:
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST:
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST:
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clear pendingRequestCode and pendingRingtoneType because we're not going to call
			// onRequestPermissionsResult().
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing a maximum age in
	 * milliseconds; callers pass 0 when track info is being restored and 24 hours otherwise. The
	 * result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.LOAD", null,
				Radio85952.this, Radio85952_PlaylistManager.class);

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio85952_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Receives a fetch result, clears the pending task and item immediately, and posts the dialog
	 * work to mainHandler so the progress dialog is removed and the info dialog (id 2) is shown
	 * from the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Clean up
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(SHOW_TRACK_INFO_DIALOG);

					// With real metadata, the title becomes the item title plus two line breaks
					// and the stream's song title when one is present, and the status block lists
					// online state, listeners, peak, maximum and bitrate; an empty result shows
					// only the item title and hides the status section.
					if ((result != null) && (result != TrackInfo2.empty())) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0)
								? (item.title + newline + newline + result.getSongTitle()) : item.title;
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string
								.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, new Object[]{
								result.currentListeners, result.uniqueListeners}) + newline + getString(R
								.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + newline
								+ getString(R.string.metadata_max_listeners, new Object[]{
								result.maxListeners}) + newline + getString(R.string.metadata_bitrate, new Object[]{
								result.bitrate});
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// three rows; only title, stream status and the item's description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Package-level static bridges that let the helper callback objects reach showTrackInfo and
	 * the pending-task fields without widening their access.
	 */
	static void showLiveTrackInfo(Radio85952 radio, AudioItem item, TrackInfo2 info) {
	    radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio85952 radio) {
	    radio.pendingTask = null;
	}

	static void clearPendingTrackInfoItem(Radio85952 radio) {
	    radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio85952 radio) {
	    radio.trackInfoScrollY = 0;
	}

	/**
	 * The same click listener is registered for both buttons, so it must switch on the button id;
	 * the cancel listener covers back-press or outside-touch dismissal, which fires neither
	 * button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    /**
     * The pause button is shown only when playback is requested and the service is playing this
     * playlist; otherwise the play button is shown. Button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playWhenReady) {
        boolean isPlaying = playWhenReady && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml still null every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Used when the app may not yet change system settings: after confirmation it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the ringtone flow if the permission was granted there.
	 */
	private void requestWriteSettingsAction(int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								startActivityForResult(intent, 50);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

    /**
     * A single Toast is created lazily and its text replaced, so a quick series of mode changes
     * replaces the visible message instead of queueing several toasts. Null or empty text shows
     * nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

	/**
	 * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
	 * different objects, then persists the enum name with a synchronous commit and shows the
	 * optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter rather than its playlist field, then onto the
	 * local playlist, and is persisted under REPEAT_MODE in the same preferences file as the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A color of -1 means no palette color: the text color is read from the toolbar theme instead,
	 * or kept as is when the theme attribute is missing. The accent color starts as the text color
	 * and is refined from the themed context. The play, pause and stop icons are tinted and both
	 * text views recolored.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int foregroundResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (foregroundResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, foregroundResId));
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		int foregroundResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (foregroundResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, foregroundResId), textColor);
		}
		// Now update dynamic colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

	}

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a device with telephony. Each failure shows a long toast
     * and stops. On success the item, the playlist folder and the type are sent to
     * SetRingtoneService, whose outcome is broadcast back.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Don't set it if it is live
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Some phone features might be missing
                    if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent sendIntent = new Intent(this, SetRingtoneService.class);
                    sendIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    sendIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    sendIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(sendIntent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The view is looked up lazily because the controls come from an inflated ViewStub and may not
     * exist yet; when absent the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter; if there is no adapter, no
     * item or no service, only the cursor moves. Otherwise the playlist is pushed to the service
     * and a play intent with the index is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio85952.this, audioService
                    .getClass());
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateNowPlayingUi fetch the view
            // again and set the new track's title, since it only sets the title when this field is
            // null.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI once the connection arrives; when bound, the UI is refreshed
            // immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText keeps the last title so it survives a configuration change through the instance
     * state and can be compared with the no_track string by the receivers.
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
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException rather than returning a label.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Lowercases the fixed type name, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * template carrying path, shuffle mode, repeat mode OFF and owner class is registered as the
     * manager's current playlist first, and SAVE_AFTER_EXPANDING makes the manager store the
     * result under the same file name. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio85952_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio85952/radio_playlist_406541_432666_85952";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();

        Radio85952_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array
                .Radio85952_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R
                .array.Radio85952_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio85952_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio85952_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With a playlist and a connected service, pending auto-play starts
     * only if the service is stopped, or paused on a different playlist, so playback of this
     * playlist is never restarted. autoPlayIndex is cleared even when nothing plays;
     * pendingAutoPlay is cleared only on that path.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio85952.this, Radio85952.this, Radio85952.this, this.playlist, R
                    .layout.audio_list_row_radio85952);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else
                return;
            pendingAutoPlay = false;
        }
    }

    /**
     * Shared settings file for playback modes; distinct from getPreferences, which holds this
     * activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL; the stored
     * PLAYLIST_MODE preference is not read here.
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	/**
	 * The refresh item exists only after onCreateOptionsMenu; until then the request is recorded
	 * in startProgressWhenReady and replayed when the menu is built.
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
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Makes the service use a freshly loaded playlist while keeping its position. When the service
	 * playlist does not match the current one but is the same as the loaded one, the service's
	 * current index is carried over, or found again by item and then by uri when the index does
	 * not point at the service's current item. For example, if the service plays the item at index
	 * 4 and the loaded copy holds that item at 4, the loaded playlist's cursor becomes 4. If the
	 * service playlist is neither, the method returns without touching it.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Copy the service's track index into the loaded playlist.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if ((servicePlaylistIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
							audioService.getCurrentItem())) {
						// The service's index does not point to its current item, so look that item up instead.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							servicePlaylistIndex = loadedPlaylist.indexOf(audioItem);
							if (servicePlaylistIndex == -1) {
								// Try again using the path.
								servicePlaylistIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
						loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// Copies the service's playback state so the loaded playlist reports the same
				// state the service is in; this runs whenever the service has a playlist, matched
				// or not.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reset the service playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions come from rows with no adapter position and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The item id is set to the track position and the group id selects the action, so
		// onContextItemSelected can recover both; 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm and 4 share. Each action is added only when its flag allows it, and
		// ringtone also needs telephony.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio85952_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the system write-settings screen: if the permission is now granted
	 * and a ringtone request is still pending, the storage-permission step is restarted with the
	 * saved values; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
						requestRingtoneAction(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service only while it is playing this playlist;
	 * otherwise they just move the local cursor and redraw the list so the highlighted row
	 * changes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService
								.getClass());
						sendIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist
								.getCurrentIndex() : 0);
						sendIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						startService(sendIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(serviceIntent);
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
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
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
					// Shuffle is a two-state toggle between SEQUENTIAL and SHUFFLE, based on the
					// mode getPlaylistMode resolves.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
					// toast for each step.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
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
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu; the group id picks
		// the action. Items with id -1 fall through to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone, notification and alarm share one path: with system write
					// permission the storage-permission step runs next, otherwise the
					// write-settings confirmation comes first, carrying the request code and
					// position through the pending fields.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(SET_RINGTONE_REQUEST, position);
						} else {
							requestWriteSettingsAction(SET_RINGTONE_REQUEST, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(SET_NOTIFICATION_SOUND_REQUEST, position);
						} else {
							requestWriteSettingsAction(SET_NOTIFICATION_SOUND_REQUEST, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(SET_ALARM_REQUEST, position);
						} else {
							requestWriteSettingsAction(SET_ALARM_REQUEST, position);
						}
					}
					break;
				case 4:
					// Shares the item's now-playing text as plain text through ACTION_SEND,
					// falling back to the station name when that text is empty; missing playlist
					// or item shows an error toast instead.
					if (shareEnabled) {
						String text;
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
								}
								sendIntent = new Intent("android.intent.action.SEND");
								sendIntent.setType("text/plain");
								sendIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
										.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// onPrepareDialog for the progress dialog reads pendingItem to decide
							// which fetch to start, so it has to be set before showDialog.
							pendingItem = audioItem;
							// onPrepareDialog reads pendingItem to
							// start the fetch.
							showDialog(SHOW_TRACK_INFO_DIALOG);
						}
					}
					break;
				default:
					int menuId = item.getGroupId();
					switch (menuId) {
						// Downloads a non-live downloadable item, through the bound cache service
						// when available, otherwise by starting AudioCacheService with a DOWNLOAD
						// intent and no auto-play.
						case 12:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri);
									} else {
										Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
										startService(serviceIntent);
									}
								}
							}
							break;
						case 13:
							if ((playlist != null) && (audioCacheService != null)) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
							break;
						case 11:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
									// Each PendingIntent gets a fresh request code from
									// IdGenerator so that it is not matched to an earlier
									// PendingIntent for the same service.
									int requestCode = IdGenerator.nextId();
									Playlist currentPlaylist = playlist;
									String title = audioItem.title;
									// Builds a play intent that the cache service fires after the
									// download, carrying index, player type, playlist id, manager
									// action prefix, title and a PendingIntent that reloads the
									// stored playlist; then the download starts with that intent
									// as its auto-play trigger.
									Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
											this, AudioService.class);
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
												currentPlaylist.id);
									}
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio85952_PlaylistManager.getActionPrefix());
									if ((title != null) && !title.isEmpty()) {
										playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
									}
									Intent loadIntent = Radio85952_PlaylistManager.createLoadIntent(this,
											"Radio85952_playlist.json");
									playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
											playIntent, 0);
									if (playPendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
										} else {
											Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
													audioItem.uri);
											serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
											serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
													playPendingIntent);
											startService(serviceIntent);
										}
										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
												.LENGTH_LONG).show();
									}
								}
							}
							break;
						case 14:
						case 15:
							playTrack(position);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						case 16:
							// Pause and stop act only when the clicked row is the current track of
							// the playlist the service is playing; clicks on other rows are
							// consumed without effect.
							if ((audioService != null) && (playlist != null)) {
								Playlist servicePlaylist = audioService.getPlaylist();
								boolean clickedSameItem = (playlist.isSameAs(servicePlaylist))
										&& (playlist.isCurrentIndex(position));
								if (clickedSameItem) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService
											.getClass());
									startService(serviceIntent);
								}
							}
							break;
						case 17:
							if ((audioService != null) && (playlist != null)) {
								Playlist servicePlaylist = audioService.getPlaylist();
								boolean clickedSameItem = (playlist.isSameAs(servicePlaylist))
										&& (playlist.isCurrentIndex(position));
								if (clickedSameItem) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService
											.getClass());
									startService(serviceIntent);
								}
							}
							break;
						case 18:
							// Resets the cached size of the clicked item to 0 and redraws the
							// list; if the row is the service's current track, playback is stopped
							// first. Without a cache service, a non-current row is left as it is.
							if ((audioService != null) && (playlist != null)) {
								Playlist servicePlaylist = audioService.getPlaylist();
								boolean clickedSameItem = (playlist.isSameAs(servicePlaylist))
										&& (playlist.isCurrentIndex(position));
								boolean needToRefresh = false;
								if (clickedSameItem) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.stopPlayback();
									if (audioCacheService != null) {
										audioCacheService.setItemSize(playlist.getUri(position), 0);
									}
									needToRefresh = true;
								} else if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(position), 0);
									needToRefresh = true;
								}
								if (needToRefresh) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
						case 19:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									if (audioCacheService != null) {
										// Deletes the cached copy of the item, directly through
										// the bound cache service or by starting it with a DELETE
										// intent carrying the item's uri.
										audioCacheService.deleteCachedFile(audioItem.uri);
									} else {
										Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
										startService(serviceIntent);
									}
								}
							}
							break;
						default:
							// Unknown group ids go to the superclass; all handled groups reach the
							// common return of true.
							return super.onContextItemSelected(item);
					}
					break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio85952_activity_title);

		// Inflates the radio controls into the stub with no id override; if inflation returns null
		// the stub is hidden so no empty space remains.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}

		}

		// Initiate handlers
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

		// The RecyclerView is dereferenced without a null check, so the layout set in
		// setContentView must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = StationNames.getDefaultIndex(this);
		}

		boolean needToLoadPlaylist = false;

		// Restores the track-info dialog state, title text and refresh-action flags. A visible
		// info dialog or an unfinished fetch forces a playlist load with maximum age 0, so the
		// items are available again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needToLoadPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needToLoadPlaylist = true;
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

		Intent passedIntent = getIntent();
		// The auto-play index is read only on a fresh start; after recreation the saved state
		// governs and the intent extra is not replayed.
		if (passedIntent != null && savedInstanceState == null) {
			autoPlayIndex = passedIntent.getIntExtra("AutoPlayTrack", -1);
			passedIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the playlist manager is idle, an expandable playlist is loaded through the manager
		// and an embedded one is built directly from the four resource arrays. When the manager is
		// already busy no new request is sent, and the refresh spinner is shown if it is
		// expanding.
		if (!Radio85952_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio85952_track_types, R.array.Radio85952_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day; 0 is used instead while
				// track info is being shown or restored.
				loadPlaylist(showingTrackInfo || needToLoadPlaylist ? 0 : (24 * 60 * 60 * 1000l)); // 24 hours in
																									// milliseconds
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio85952/radio_playlist_406541_432666_85952";
				builder = builder.addTracks(this, R.array.Radio85952_track_files, R.array.Radio85952_track_titles, R.array
						.Radio85952_track_descriptions, R.array.Radio85952_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio85952_track_types, R.array
						.Radio85952_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio85952_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Records the display rotation at creation.
		WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case SHOW_TRACK_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(SHOW_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
						DialogInterface.OnClickListener() {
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
						}).create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon when sharing is visible and
		// removed otherwise.
		if (shareMenuVisible) {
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
		// The refresh item is kept only when the playlist is expandable; a spinner requested
		// before the menu existed is started now through showRefreshAction.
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
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, mainLayout);
	}

	/**
	 * Cancels an unfinished info fetch and drops the service reference; unbinding itself already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Reports that there is no current track and marks the item handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle items do not set handled, so the superclass still sees them after the
			// mode is changed.
			case R.id.shuffle_mode_on:
				// Shuffle order
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				// Sequential order
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat items change the mode and count as handled only when a playlist exists;
			// otherwise the superclass receives the selection.
			case R.id.repeat_mode_off:
				// No repeat
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Repeat all songs
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Repeat the current song
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// Stop
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// Prefers the service's now-playing text when it is active and not the no_track
			// placeholder, adding the uri of a remote current item; otherwise uses the local
			// playlist's current item, and finally the station name.
			case R.id.share:
				// Share
				String text = "";
				if ((audioService != null) && (audioService.isActive())) {
					String playingText = audioService.getNowPlayingText();
					if ((playingText != null) && (playingText.length() > 0) && !playingText.equals(getString(R.string
							.no_track))) {
						text = getString(R.string.listening_to, playingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first because expansion replaces the playlist and
				// refreshPlaylistView restores the position from preferences.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Persists the scroll position and playback snapshot each time the activity leaves the
	 * foreground, and marks that no instance is being retained.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio85952$15(this, item));
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						if (item.isAsset()) {
							MetadataLoader assetInfoTask = new MetadataLoader(new Radio85952$16(this, item));
							pendingTask = assetInfoTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor assetFD = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Radio85952$17(this, item));
								}
							}
						} else {
							StreamInfoTask httpInfoTask = new StreamInfoTask(new Radio85952$16(this, item));
							pendingTask = httpInfoTask;
							httpInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so a runnable is posted and
					// the method returns without starting a task.
					if (mainHandler != null) {
						mainHandler.post(new Radio85952$18(this));
					}
					return;
				}
				break;
			case 2:
				// Fills the info dialog from the saved fields; each section's heading, divider and
				// text are shown only when its text is non-empty and hidden otherwise, so the
				// layout collapses empty sections.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
									.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the description text has
								// been laid out; scrolling immediately would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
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
	 * Only the first grant result is checked because each request asks for the single storage
	 * permission; the pending state is cleared afterwards whether or not access was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed according to the manager's
	 * last status: EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio85952_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000l); // 24 hours in milliseconds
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
	 * Marks that the activity is being recreated with a retained instance; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog contents, the ongoing fetch item and the refresh-action flags. The
		// scroll offset is read from the live dialog only while it is showing; otherwise the
		// field's last value is still saved by none of these puts, and onCreate defaults it to 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollArea = trackInfoView.findViewById(R.id.scrollview);
			if (scrollArea != null) {
				trackInfoScrollY = scrollArea.getScrollY();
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

		// Reads the preferred player type before binding, so each start picks up a changed
		// preference.
		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action and player type 3; the service is created if needed and the
		// connection callback completes the UI setup.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
						AudioService.class);
				serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		// Receivers are created and registered once per start and unregistered in onStop, so
		// broadcasts are only handled while the activity is visible.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes controls from whatever service reference is still held; a new binding
		// refreshes them again when it connects.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding, so an active manager job is not overlapped.
		if (playlistExpandable && !Radio85952_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are dropped so the next start looks them up again and re-applies the
		// current title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background color of -1 means no palette color, so the controls keep their background;
		// the foreground is always applied, with -1 falling back to the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			// Update static colors now
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
		}
		// Now update dynamic colors
		applyToolbarColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The write-settings permission exists from Android 6.0 (API 23); earlier versions grant it at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean writableFlag;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writableFlag = Settings.System.canWrite(this);
		} else {
			writableFlag = true;
		}
		return writableFlag;
	}

	/**
	 * A device counts as phone-capable when it reports a phone type other than NONE, or when no
	 * TelephonyManager is available.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneCapableFlag = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneCapableFlag;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes the title, elapsed time, progress loop and play/pause buttons, but only while the
	 * service plays this playlist. The title is set only when the title view has not been cached
	 * yet, which playTrack and onStop arrange by clearing it.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing the callback first ensures only one progress loop runs,
							// even when this method is called repeatedly.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000l);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it has to be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.SAVE", null,
				Radio85952.this, Radio85952_PlaylistManager.class);

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio85952_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Uses the activity's own preferences, where saveListPosition stores listIndex; with no saved
	 * value the list starts at the top.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state name and current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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
	 * True only when both a service and a playlist exist and the service's playlist is the same as
	 * the local one; most UI updates from the service are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result;
		if (audioService != null) {
			result = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
		} else {
			result = false;
		}
		return result;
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
     * Applies playlist manager results: loaded and expanded playlists replace the local one, keep
     * the user's repeat and shuffle modes, are synced with the service and redrawn; NOT_LOADED
     * falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean resetService = true;
				// The service playlist is only replaced when the service was already on this
				// playlist or had none; a service playing another playlist keeps it.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					resetService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist savedPlaylist = Radio85952_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again right away, so the stored copy includes the
					// current modes and any index taken from the service.
					savePlaylist();
					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
                }
            } else if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean resetService = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					resetService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist savedPlaylist = Radio85952_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }

                // The refresh spinner is hidden after expansion even when the manager returned no
                // playlist.
                hideRefreshAction();
            } else if (!"com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zalrabex.music90s.radio" +
                        ".PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the UI by stopping the spinner.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, or Enum.valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blinker with the
                    // time left visible, and clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track title and the pause button and resets the time
                    // to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused starts the blinker so the elapsed time flashes until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // playback state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title is not already no_track, so a stopped player shows no stale title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title area; TRACK_CHANGED is received
                // but changes nothing here.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * Reconciles the cache service's per-track flags with the files on disk and the network state,
	 * off the main thread, and redraws the list if any flag changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio85952 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = radio.playlist;
			boolean refreshNeeded = false;
			if ((currentPlaylist != null) && (radio.audioCacheService != null)) {
				boolean cachingAllowed = NetworkState.isConnected();
				boolean preloadingAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					// Each item is checked while the task is not cancelled: cached entries whose
					// file is gone or that cannot be used without a connection lose their cached
					// flag, and DOWNLOADED entries become cached or are reset to NONE. Queued
					// items download when preloading is allowed, and PLAYING or STREAMING marks
					// move to STOPPED on rows that are not the service's current track.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (radio.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
							if (cacheItem.cached) {
								if (!(cachingAllowed && radio.cachedFileExists(cacheItem.fileName))) {
									radio.audioCacheService.setItemFlag(path, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingAllowed && radio.cachedFileExists(cacheItem.fileName)) {
									// play from cache
									radio.audioCacheService.setItemFlag(path, true);
								} else {
									// cannot play from cache
									radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								refreshNeeded = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (preloadingAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem)) {
								radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// service's state; when it is neither playing nor paused its status is
						// left unchanged.
						if (playingThisPlaylist && isCurrentItem) {
							CacheItem.CacheState newState;
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!radio.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							radio.audioCacheService.setItemStatus(path, newState);
							refreshNeeded = true;
						}
					}
				} else {
					// Without a service, only the cached flag and DOWNLOADED state are reconciled
					// and no playback status is touched.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (radio.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
							if (cacheItem.cached) {
								if (cachingAllowed && radio.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setItemFlag(path, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && radio.cachedFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(path, true);
								} else {
									radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
							}
							refreshNeeded = true;
						}
					}
				}
			}
			return refreshNeeded;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			// The result is the Boolean from doInBackground; a cancelled task leaves the list as
			// it is.
			Boolean result = (Boolean) resultObject;
			if (!isCancelled()) {
				boolean refreshNeeded = result.booleanValue();
				if (refreshNeeded) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
