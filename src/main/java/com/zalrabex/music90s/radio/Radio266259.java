/*
 * Runs a radio playlist screen. It builds or loads the station's track list, shows it in a
 * RecyclerView, and forwards play, pause, stop, next and previous to a bound AudioService as start
 * intents. Loading, expanding and saving the list go through Radio266259_PlaylistManager, and its
 * results return as local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * object. AudioServiceReceiver keeps the title, time text and play/pause buttons in step with the
 * service, but only while the service holds a playlist that isSameAs this screen's. Receivers and
 * the service binding are set up in onStart and released in onStop, so each onStart pairs with one
 * onStop.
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

import com.zalrabex.music90s.radio.Playlist.AdvanceReason;
import com.zalrabex.music90s.radio.Playlist.PlaylistSource;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The activity is its own button click listener and also the adapter's track click and context
 * menu listener, so PlaylistAdapter rows call straight back into onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Radio266259 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * One shared checker for all instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Last text passed to setTrackTitle; saved under "StatusText" and compared against the
	 * no_track string by the service receiver.
	 */
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainedInstance;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share fallback text looks the name up by this index.
	 */
	int stationId = -1;
	private Playlist playlist;
	/**
	 * Holds the sound kind (1 ringtone, 2 notification, 3 alarm), which also serves as the
	 * permission request code; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position whose sound is to be set; it is cleared to
	 * -1 together with pendingRequestCode.
	 */
	private int pendingRequestType = -1;
	int trackInfoScrollY;
	/**
	 * A uri equal to this value is not looked up again by onPrepareDialog; the field is saved and
	 * restored under "LastBad7Html". Being volatile, a write from one thread is seen by reads on
	 * others.
	 */
	volatile String lastBadHtml;
	private PlayerType streamType = PlayerType.STREAM;
	private PendingLoader serviceHandle;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colour for the control tint; applyThemeColor replaces it when the toolbar theme or
	 * the swatch supplies one.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Set in onServiceConnected and cleared in onStop or on disconnect.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set just before bindService so a second onStart does not bind again while the first
	 * connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * These flags gate both adding the matching context menu items and acting on them in
	 * onContextItemSelected; only share starts enabled.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which happens only when
	 * needRefreshAction is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When true, a refresh of the adapter or a new service connection starts track 0; onCreate
	 * sets it to false and each auto start resets it.
	 */
	private boolean autoRefreshOnStart;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;

	private SeekBar seekBar;
	/**
	 * Item whose track info is being fetched; non-null while progress dialog 3 is meant to be up,
	 * and saved under "GettingTrackInfo" so the lookup restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; cancelled by the progress dialog's cancel and by onDestroy, and
	 * cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask loadTask;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel; onCreate uses it to
	 * fetch a fresh playlist instead of a cached one.
	 */
	boolean showingTrackInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;
	private PlaylistCacheTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Builds the share text for one item. Example: title "Song", album empty, artist "Band", year
	 * "1995" gives "Song (Band, 1995)"; with only a year it gives "Song (1995)"; with no title the
	 * uri alone is used; a null item leaves the text empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// The bracket lists album, artist and year in that order, comma separated,
					// skipping the ones that are empty.
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText = nowPlayingText + ", " + artist;
						}

						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}

					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}

				// Remote items also carry their uri, so "Song (Band)" becomes "Song (Band) "
				// followed by the uri.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// Every path, including an empty text, is wrapped in the listening_to format string.
		return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Entry point for setting a sound once write settings access is in place. ringtoneType must be
	 * 1, 2 or 3; it is stored with the position so the permission answer or a later settings
	 * result can finish the job.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestType = position;
		// A result other than PERMISSION_GRANTED sends the user through the storage permission
		// request; PERMISSION_GRANTED goes straight to setting the sound.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button proceeds; negative, any other button and
								// cancel clear both pending fields so a later result is not applied
								// to a stale position.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Radio266259.this.pendingRequestCode = -1;
									Radio266259.this.pendingRequestType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio266259.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Radio266259.this.pendingRequestCode);
									break;
								default:
									Radio266259.this.pendingRequestCode = -1;
									Radio266259.this.pendingRequestType = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Radio266259.this.pendingRequestCode = -1;
								Radio266259.this.pendingRequestType = -1;
							}
						});
			} else {
				// No rationale needed, so the system prompt is shown at once; ringtoneType is the
				// request code that onRequestPermissionsResult switches on.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		} else {
			// Maps the menu kinds to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value sets nothing.
			switch (ringtoneType) {
			case 1:
				this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtone(position, RingtoneManager.TYPE_ALARM);
			}

			// With permission already held the request is finished here, so the pending pair is
			// cleared at once.
			this.pendingRequestCode = -1;
			this.pendingRequestType = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.LOAD", null,
				this, Radio266259_PlaylistManager.class);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio266259_playlist.json");
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Same-package static accessors that take the activity as an argument; this one forwards to
	 * the private showTrackInfo.
	 */
	static void showLiveTrackInfo(Radio266259 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Drops the reference to the finished or abandoned info lookup.
	 */
	static void clearTrackInfoTask(Radio266259 radio) {
		radio.loadTask = null;
	}

	/**
	 * Clears the item whose info was being fetched, so dialog 3 is not restarted for it.
	 */
	static void clearPendingTrackInfoItem(Radio266259 radio) {
		radio.pendingTrackItem = null;
	}

	/**
	 * Makes the next track info dialog open scrolled to the top.
	 */
	static void resetTrackInfoScroll(Radio266259 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Takes a lookup result and shows dialog 2. The task and pending item are cleared first so a
	 * late result cannot restart anything; the dialog work is posted to uiHandler because results
	 * may arrive off the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.loadTask = null;
		this.pendingTrackItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				public final void run() {
					// Closes the "getting track info" progress dialog before the info dialog
					// replaces it.
					Radio266259.this.removeDialog(3);
					String shoutcastInfo;
					// A missing result, or the shared empty TrackInfo2 compared by identity, shows
					// only the item title with no stream statistics.
					if (info == null || info == TrackInfo2.empty()) {
						Radio266259.this.trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						String line_separator = System.getProperty("line.separator");
						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							Radio266259.this.trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
						} else {
							Radio266259.this.trackInfoTitle = item.title;
						}
						// Five lines: online if status is non-zero, otherwise offline; current and
						// unique listeners; peak listeners; maximum listeners; bitrate.
						shoutcastInfo = Radio266259.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator + Radio266259.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_separator + Radio266259.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + line_separator + Radio266259.this.getString(R.string.metadata_max_listeners, info.maxListeners) + line_separator + Radio266259.this.getString(R.string.metadata_bitrate, info.bitrate);
					}

					Radio266259.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this kind of result.
					Radio266259.this.trackInfoArtist = "";
					Radio266259.this.trackInfoAlbum = "";
					Radio266259.this.trackInfoYear = "";
					Radio266259.this.trackInfoDescription = item.description;
					// Resets the description scroll so the new dialog starts at the top.
					Radio266259.this.trackInfoScrollY = 0;
					Radio266259.this.showingTrackInfo = true;
					Radio266259.this.showDialog(2);
					Radio266259.this.isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, then stores its
	 * enum name under PLAYLIST_MODE. The toolbar buttons pass a message for a toast; the options
	 * menu passes null and shows none.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Uses the shared audio preference file, not the per-activity one that holds the scroll
		// position.
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service through its setter, sets the activity's playlist field, and
	 * stores the enum name under REPEAT_MODE; a null or empty message skips the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The argument is whether the service is playing. When it is and the service holds this
	 * playlist, pause is shown and play hidden; in every other case play is shown and pause
	 * hidden. Buttons are looked up once and cached.
	 */
	private void updateControls(boolean buttonsEnabled) {
		boolean disabled = buttonsEnabled && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		ImageButton imageButton;
		if (this.playButton != null) {
			imageButton = this.playButton;
			if (disabled) {
				imageButton.setVisibility(View.GONE);
			} else {
				imageButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			imageButton = this.pauseButton;
			if (disabled) {
				imageButton.setVisibility(View.VISIBLE);
			} else {
				imageButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only with a bound cache service, a non-empty file name, and an existing file at the
	 * path the service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than the last failed one; null is never treated as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Stores the pending sound request and asks the user to allow system settings changes. OK
	 * opens the system write settings screen for this package with request code 50;
	 * onActivityResult then continues with requestRingtonePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestType = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Radio266259.this.pendingRequestCode = -1;
								Radio266259.this.pendingRequestType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));

								Radio266259.this.startActivityForResult(intent, 50);
								break;
							default:
								Radio266259.this.pendingRequestCode = -1;
								Radio266259.this.pendingRequestType = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Radio266259.this.pendingRequestCode = -1;
						Radio266259.this.pendingRequestType = -1;
					}
				});
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing is handed over; without an old service list the
		// new one is handed over as it is.
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// If the service's list is not this screen's list and not the same as the new one,
				// the service keeps its own list untouched.
				if (!oldPlaylist.matches(this.playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The old index is kept only when it still points at the service's current
					// item; otherwise the current item is searched in the new list, first as an
					// item and then by uri, and -1 means it was not found.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's state so the new list reports the same state as the list it
				// replaces.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			// Every hand-off in this activity sets playerType to 3, as playTrack and onClick also
			// do.
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused and its text replaced. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	/**
	 * An argument of -1 takes the text colour from the toolbar theme; any other value is used as
	 * the text colour directly. The accent colour starts as the text colour and is replaced from
	 * the themed context when a theme exists. The parameter is reused to hold the theme id further
	 * down.
	 */
	private void applyThemeColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With -1 and no toolbar theme, the text colour keeps its previous value.
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.toolbarTextColor = toolbarColor;
			}
		} else {
			this.toolbarTextColor = toolbarColor;
		}

		this.toolbarAccentColor = this.toolbarTextColor;
		toolbarColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarColor != 0) {
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarColor),
					this.toolbarTextColor);
		}

		// Play, pause and stop icons are tinted with the text colour, and the title and time texts
		// take the same colour.
		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}

		imageView = (ImageView) this.findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
	 * and holds an item; each failure shows its own toast. Live streams are refused, and on a
	 * device without telephony the ringtone type is refused. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		AudioItem item = null;
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if (item != null) {
					// A live stream has no file to copy, so it cannot become a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Reached only for TYPE_RINGTONE when isPhone is false.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(serviceIntent);
					}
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
					this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is found on first use and cached; onStop does not clear this cache.
	 */
	private void setTimeText(String str) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(str);
		}

	}

	/**
	 * Sets the current index, reads the item through the adapter, and, when the service is
	 * available, hands it this playlist and sends PLAY with the track index. Without a service
	 * only the local index changes.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next syncPlaybackUi write the service's
			// now-playing text again.
			this.trackTitleView = null;
			// If not bound yet, the same PLAY intent is used to bind; onServiceConnected then
			// syncs the controls.
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.syncPlaybackUi();
			}
		}

	}

	/**
	 * Stores the text for saving and for the no_track comparison, then shows it if the title view
	 * exists.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		String activityType = "Radio".toLowerCase();
		return activityType + "_event";
	}

	/**
	 * The parameter is reused to hold the string resource id. Only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(ringtoneType);
	}

	/**
	 * Rebuilds the playlist from the packaged resource arrays. An empty playlist shell with the
	 * asset path, automatic source, current shuffle order, repeat off and owner class name is
	 * published to the manager, then the EXPAND intent names the four resource arrays and the JSON
	 * file and asks for a save afterwards.
	 */
	private void expandPlaylist() {
		Intent expander = new Intent("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio266259_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio266259/radio_playlist_406541_432666_266259";

		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistOrder();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		// The shell is published before the EXPAND intent is sent.
		Radio266259_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio266259_track_files);
		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio266259_track_titles);
		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio266259_track_descriptions);
		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio266259_track_types);
		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio266259_playlist.json");
		expander.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expander);
		// Starts the refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
		// again.
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter once with this activity as both listeners; later calls only swap its
	 * playlist. After restoring the scroll row it decides whether to start a track automatically.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_radio266259));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreScrollPosition();
			if (this.playlist != null && this.audioService != null) {
				boolean playThis;
				// Launch request from the AutoPlayTrack extra. The test reads as isStopped or
				// (isPaused and not this playlist); example: paused on this same list, nothing
				// starts; stopped, the requested track starts.
				if (this.autoPlayTrack >= 0) {
					playThis = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThis) {
						this.playTrack(this.autoPlayTrack);
					}

					// Consumed so later refreshes, which every playlist broadcast triggers, do not
					// start it again.
					this.autoPlayTrack = -1;
				} else {
					// No launch request: only an auto refresh start plays track 0, using the same
					// stopped or foreign-paused test.
					if (!this.autoRefreshOnStart) {
						return;
					}

					playThis = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThis) {
						this.playTrack(0);
					}
				}

				this.autoRefreshOnStart = false;
			}

		}
	}

	/**
	 * Preference file under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The order comes from this screen's playlist, else from the service, else SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistOrder() {
		ShuffleMode playlistOrder = null;
		if (playlistOrder == null) {
			if (this.playlist != null) {
				playlistOrder = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playlistOrder = this.audioService.getShuffleMode();
			} else {
				playlistOrder = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistOrder;
	}

	/**
	 * getPreferences uses a file per activity class, separate from getAudioPreferences. A missing
	 * listIndex scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's state name and current index, in the per-activity preferences.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int viewIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = 0;
			if (viewIndex != -1) {
				listIndex = viewIndex;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * The test that gates the service receiver, the play/pause swap, and whether prev/next go to
	 * the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not one.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, progressWhenReady stays set and onCreateOptionsMenu
	 * calls this again once the item exists.
	 */
	private void showRefreshAction() {
		this.progressWhenReady = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		}

	}

	/**
	 * Clears the deferred request as well, so a menu built later does not show progress.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when the
	 * cached title view is null, which playTrack and onStop arrange. Position -1 shows "0:00".
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			int playerPosition;
			if (this.audioService.isActive()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				playerPosition = this.audioService.getPosition();
				if (playerPosition != -1) {
					this.setTimeText(TimeFormatter.format(playerPosition));
				} else {
					this.setTimeText("0:00");
				}

				// Existing callbacks are removed before posting so repeated syncs keep only one
				// one-second update chain.
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updateControls(this.audioService.isPlaying());
		}

	}

	/**
	 * Publishes the current playlist to the manager, then sends SAVE for the JSON file; the
	 * PLAYLIST_SAVED broadcast leads to no action.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.SAVE", null, this,
				Radio266259_PlaylistManager.class);
		saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				"Radio266259_playlist.json");
		Radio266259_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.showRingtoneMenu && this.isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio266259_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write settings screen. If access is now
	 * granted and a request is pending, the flow continues with the storage permission step; if
	 * not, the pending pair is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends PLAY; pause and stop only send their
	 * actions. Prev and next go to the service when it holds this playlist, otherwise they only
	 * move the local current index and redraw the list. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist the index sent is 0.
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// The service handles prev only when it plays this list; otherwise the list's own
				// index moves without any playback.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
				ShuffleMode order;
				if (id == R.id.indicator_shuffle) {
					if (this.getPlaylistOrder() == ShuffleMode.SEQUENTIAL) {
						order = ShuffleMode.SHUFFLE;
						this.setShuffleMode(order, this.getString(R.string.audio_shuffle_is_on));
					} else {
						order = ShuffleMode.SEQUENTIAL;
						this.setShuffleMode(order, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					// Any other repeat value matches no case and leaves the mode as it is.
					RepeatMode repeat = Playlist.repeatModeOf(this.playlist);
					switch (repeat) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * The item id is the track index set when the menu was built; -1 goes to the superclass.
	 * Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 drive the cache and
	 * playback; an unknown group also goes to the superclass. Handled groups return true even when
	 * their flag was off and nothing happened.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				String shareText;
				Intent shareIntent;
				switch (groupId) {
				case 1:
					if (this.showRingtoneMenu) {
						// Write settings access comes first; without it the dialog route ends in
						// onActivityResult, which then asks for storage access.
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(1, index);
						} else {
							this.requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (this.showNotificationMenu) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(2, index);
						} else {
							this.requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (this.showAlarmMenu) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(3, index);
						} else {
							this.requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (this.showShareMenu) {
						shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								// An empty text falls back to the station name picked by
								// stationId.
								shareText = this.buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				default:
					Intent intent;
					boolean affected;
					boolean isCurrent;
					switch (groupId) {
					// For a remote, non-live track, a PLAY intent carrying the index, player type,
					// playlist id, manager prefix, title and a PendingIntent that reloads the
					// saved JSON is wrapped in its own PendingIntent and given to the cache
					// download, so playback starts once the file arrives.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// Fresh request codes keep this PendingIntent and the load
								// PendingIntent distinct, since PendingIntents that differ only in
								// extras are treated as the same.
								int requestCode = IdGenerator.nextId();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								shareIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
										AudioService.class);
								shareIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
								shareIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									shareIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								shareIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio266259_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									shareIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
								}
								Intent loadIntent = Radio266259_PlaylistManager.createLoadIntent(this,
										"Radio266259_playlist.json");
								shareIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, shareIntent, 0);
								if (autoplayIntent != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
									} else {
										intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
										intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
										this.startService(intent);
									}
									getAnalyticsEvent();
									this.getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Download only, without autoplay, with the same bound or intent fallback.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.downloadFile(audioItem.uri);
								} else {
									intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
						break;
					case 13:
						// Needs a bound cache service; cancelDownload has no intent fallback.
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					// Both groups simply play the chosen row.
					case 14:
					case 15:
						this.playTrack(index);
						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
						break;
					// Pause and stop apply only when the row is the current track of the playlist
					// the service is playing; autoplay is turned off first.
					case 16:
						if (this.audioService != null && this.playlist != null) {
							affected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
							if (affected) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								this.startService(shareIntent);
							}
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null) {
							affected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
							if (affected) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								this.startService(shareIntent);
							}
						}
						break;
					// For the current track playback stops and the cached size is reset to 0; for
					// other rows only the size is reset, which needs a bound cache service. The
					// list is redrawn only when something changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
							if (isCurrent) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.audioService.stopPlayback();
								if (this.audioCacheService != null) {
									this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
								}

								affected = true;
							} else {
								affected = false;
								if (this.audioCacheService != null) {
									this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
									affected = true;
								}
							}

							if (affected) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached file directly or through a DELETE intent when the cache
					// service is not bound.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCachedFile(audioItem.uri);
								} else {
									intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
									this.startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
					}
					break;
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					// Dialog 3's onPrepareDialog starts the lookup for this item.
					this.pendingTrackItem = audioItem;
					this.showDialog(3);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters here: controls are inflated before buttons are looked up, saved state is read
	 * before the playlist decision, and the launch intent counts only on a fresh start. If the
	 * manager is idle, an expandable list is loaded from its saved file and a fixed list is built
	 * directly from resources; if the manager is busy, only the refresh action is prepared.
	 */
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio266259_activity_title);
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id it has in the layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// stationId is passed to StationNames as an index for the share fallback text.
		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultIndex(this);
		}

		// True when a track info lookup was running when state was saved.
		boolean showingDialog = false;
		if (inState != null) {
			this.showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = inState.getString("LastBad7Html");
			this.pendingTrackItem = inState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showingDialog = true;
			}

			this.trackInfoTitle = inState.getString("TrackInfoTitle");
			this.trackInfoAlbum = inState.getString("TrackInfoAlbum");
			this.trackInfoArtist = inState.getString("TrackInfoArtist");
			this.trackInfoYear = inState.getString("TrackInfoYear");
			this.trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = inState.getString("TrackInfoDescription");
			this.trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			this.statusText = inState.getString("StatusText");
			// Restores the title text even before the service is bound.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = inState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Extras are read only on a fresh launch, so recreation does not start the requested track
		// again.
		if (intent != null && inState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoRefreshOnStart = false;
		if (!Radio266259_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio266259_track_types,
					R.array.Radio266259_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; a cached playlist older than that is not accepted.
				long maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || showingDialog) {
					// When a track info dialog is being restored, 0 is passed instead.
					maxAgeMillis = 0L;
				}

				this.refreshPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio266259/radio_playlist_406541_432666_266259";

				// The four resource arrays are read as parallel lists of files, titles,
				// descriptions and types.
				Playlist.PlaylistExpander p = expander.addTracks(this, R.array.Radio266259_track_files, R.array.Radio266259_track_titles, R.array.Radio266259_track_descriptions, R.array.Radio266259_track_types);

				p.source = PlaylistSource.AUTOMATIC;
				p.shuffleMode = this.getPlaylistOrder();
				p.repeatMode = RepeatMode.OFF;
				p.ownerClassName = this.getClass().getName();
				this.playlist = p.build();

				this.refreshAdapter();
			}
		} else {
			// On recreation the expandable and refresh flags already came from the bundle.
			if (inState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio266259_track_types, R.array.Radio266259_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Shows the progress again if an expansion started before recreation is still running.
			if (Radio266259_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// STREAM_MUSIC makes the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			this.rotation = d.getRotation();
		}

		// Theme-derived colours apply until onToolbarSwatchReady supplies others.
		this.applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is the indeterminate progress shown while info is fetched.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Radio266259.this.showingTrackInfo = false;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Radio266259.this.showingTrackInfo = false;
										}
									})
							.create();

			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// With a running task, cancel stops it and removes the dialog so the next
					// showDialog(3) builds a fresh one; with no task, cancel only dismisses.
					if (Radio266259.this.loadTask != null) {
						Radio266259.this.loadTask.cancel(true);
						Radio266259.this.loadTask = null;
						Radio266259.this.pendingTrackItem = null;
						Radio266259.this.removeDialog(3);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is removed or forced onto the toolbar. The refresh item stays only when
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!this.showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
	 */
	public void onDestroy() {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that only need a playlist report handled only when one exists; the two shuffle items
	 * leave handled false, so the call also goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row is saved before expansion so the rebuilt list reopens at the same
			// place.
			this.saveScrollPosition();
			this.expandPlaylist();
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String statusMessage = "";
			// With an active service, its now-playing text is used unless it is empty or equals
			// no_track, and a remote current item adds its uri. Example: "Song" with remote uri U
			// gives the listening_to text, a space, then U.
			if (this.audioService != null && this.audioService.isActive()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					statusMessage = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (statusMessage.length() > 0) {
						statusMessage = statusMessage + " ";
					}

					statusMessage = statusMessage + audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				statusMessage = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			String message = statusMessage;
			// An empty result falls back to the station name.
			if (statusMessage.length() == 0) {
				message = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
			}

			Intent i = new Intent("android.intent.action.SEND");
			i.setType("text/plain");
			i.putExtra("android.intent.extra.TEXT", message);
			this.startActivity(i);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode refresh = ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(refresh, null);
			break;
		case R.id.shuffle_mode_on:
			refresh = ShuffleMode.SHUFFLE;
			this.setShuffleMode(refresh, null);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll row is saved each time the screen leaves the foreground.
	 */
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainedInstance = false;
	}

	/**
	 * For dialog 2 every section is shown with its text or, when the value is null or empty, its
	 * heading, rule line and text are all hidden; an empty title shows track_has_no_title. For
	 * dialog 3 the lookup for pendingTrackItem starts here: live streams use StreamInfoTask2,
	 * asset items MetadataLoader on the asset file, and other items StreamInfoTask.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleView.setText(this.trackInfoTitle);
				} else {
					titleView.setText(this.getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView textArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (textArtist != null) {
					textArtist.setText(this.trackInfoArtist);
					textArtist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (textArtist != null) {
					textArtist.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView textAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (textAlbum != null) {
					textAlbum.setText(this.trackInfoAlbum);
					textAlbum.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (textAlbum != null) {
					textAlbum.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView textYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (textYear != null) {
					textYear.setText(this.trackInfoYear);
					textYear.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (textYear != null) {
					textYear.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting lets the scroll happen after the dialog's layout, so the saved
						// offset is applied to measured content.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, Radio266259.this.trackInfoScrollY);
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

				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (this.pendingTrackItem != null) {
				final AudioItem item = this.pendingTrackItem;

				if (item.type.isLiveStream()) {
					// A uri whose previous lookup failed is not queried again and shows the
					// bare title.
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackItem = item;

						StreamInfoTask2 task = new StreamInfoTask2(new Radio266259$15(this, item));
						this.loadTask = task;
						task.execute(new String[] { item.uri });
					} else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingTrackItem = item;
					if (item.isAsset()) {
						MetadataLoader metadataTask = new MetadataLoader(new Radio266259$16(this, item));
						this.loadTask = metadataTask;
						String url = item.uri;
						String sub = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
						// missing folder opens the uri as it is.
						if (sub != null && !"".equals(sub)) {
							url = sub + "/" + url;
						}
						try {
							metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
						} catch (IOException e) {
							e.printStackTrace();
							this.loadTask = null;
							this.pendingTrackItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Radio266259$17(this, item));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio266259$16(this, item));
						this.loadTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.uiHandler != null) {
				this.uiHandler.post(new Radio266259$18(this));
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestRingtonePermission. A granted first result sets the sound at
	 * the stored position; a denial or an empty result array does nothing. The pending pair is
	 * cleared for every code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Only expandable playlists act here. EXPANDED status expands again from resources; SAVED
	 * reloads the file with a one-day age limit; other statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio266259_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.refreshPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The description scroll offset is read from the live
	 * dialog only while it shows; otherwise the key is not written.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * The service is bound with the START action and player type 3.
	 * Each receiver is registered only after onStop has released the previous one.
	 */
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE, which creates the service if needed; onServiceConnected
		// completes the setup.
		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager only delivers broadcasts sent inside this process.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once when the service was already bound.
		this.syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * task, unbinds, and unregisters and nulls each receiver so onStart registers fresh ones. The
	 * cached title view is dropped so the next sync rewrites the title.
	 */
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio266259_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.audioServiceBound) {
			this.unbindService(this.playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * A colour of -1 leaves the control bar background alone; textColor passes to applyThemeColor,
	 * where -1 means take it from the theme.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColor(textColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * On connect the service reference comes from the binder, the controls are synced, and the
	 * blinker starts if this playlist is paused.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
				blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty list that isSameAs this one, the
				// service's instance is adopted so both share one object and its current index; if
				// the service has no list or an empty one, it gets this one; a different non-empty
				// list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

				// A launch request wins over the auto refresh start and returns early after
				// clearing both.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoRefreshOnStart = false;
					return;
				}

				if (autoRefreshOnStart) {
					playTrack(0);
					autoRefreshOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Track index from the launch extra; -1 means no automatic start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips the time text between visible and invisible; the Paused state starts it and
	 * the other states stop it and force the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Shows the service position and, while playing, posts itself again after 1000 ms on the seek
	 * bar if one exists, otherwise on the time view. A position of -1 shows "0:00". The chain ends
	 * on the first run after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect it keeps the cache service, marks it bound, and sets "audio_cache.dat" as the
	 * current file before preloading "Radio266259_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			AudioCacheService audioCacheService = Radio266259.this.audioCacheService;
			audioCacheService.preload("Radio266259_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Disconnect clears the bound flag and serviceHandle but keeps the cache service
			// reference.
			serviceHandle = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
	 * title, buttons, blinker and time text and redraws the list; POSITION_CHANGED updates time
	 * and seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown state name, so the sender must include
				// a valid STATE extra.
				AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateString);
				switch (state) {
					// Preparing shows the new title, shows pause, stops the blinker and resets
					// progress to "0:00".
					case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
					case Playing:
					syncPlaybackUi();
					updateControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					// Paused shows the play button and blinks the time.
					case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
					// The seek bar is looked up here on first use. The title is blanked unless it
					// already reads no_track.
					case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updateControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					default:
					break;
				}

				// Redraws every row so its playback indicator follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text shows no_track. While the service is stopped and the title
				// is not no_track, the new text is blanked instead.
				String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			} else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; neither branch changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, keep the
	 * current repeat and shuffle, pass it to the service and redraw; only LOADED also saves it
	 * again. PLAYLIST_NOT_LOADED expands from resources, PLAYLIST_SAVED leads to no action, and
	 * ERROR hides the progress for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reload = false;
			Playlist oldPlaylist;
			if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					// Computed before the playlist field is replaced, so it compares the service's
					// list with the old list: true when the service had none or had this screen's.
					reload = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				ShuffleMode shuffleMode = getPlaylistOrder();
				// The loaded list keeps the current repeat mode, gets the current shuffle order,
				// goes to the service with its index kept, is shown, and is saved again.
				oldPlaylist = Radio266259_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					// reload can only be true when the service exists, so the hand-off below is
					// reached only with a service.
					if (reload) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
						blinker.start();
					}
				}
			} else {
				if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// The service check is inline here, giving the same rule as the loaded
						// branch.
						reload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
						RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
						ShuffleMode shuffleMode = getPlaylistOrder();
						oldPlaylist = Radio266259_PlaylistManager.getCurrentPlaylist();
						if (oldPlaylist != null) {
							playlist = oldPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshAdapter();
							if (reload) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}
						// Hidden even when the manager had no playlist to hand over.
						hideRefreshAction();
					} else if (!"com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.ERROR".equals(action)) {
							String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
							if (status != null) {
								// Enum.valueOf throws on a status name PlaylistStatus does not
								// contain.
								PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, status);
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
			}

		}
	}

	/**
	 * Background pass that brings cache records in line with files on disk and with playback.
	 * activity must be set before execute, since every step reads through it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio266259 activity;

		protected final void onCancelled() {

		}

		/**
		 * Redraws only when the pass changed something and was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		/**
		 * Works only with a playlist and a bound cache service. cacheExists holds
		 * NetworkState.isConnected and ready holds NetworkState.isDownloadAllowed. Each row that
		 * has a cache record gets its flag checked against its file, may be queued for download,
		 * and has any playing state cleared if it is not the service's current track.
		 */
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			boolean cacheExists;
			boolean ready;
			boolean nowPlaying;
			String key;
			int i;
			int count;
			AudioCacheService service;
			CacheItem cacheItem;
			CacheItem.CacheState itemState;
			AudioItem current;
			AudioItem item;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				cacheExists = NetworkState.isConnected();
				ready = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					nowPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (nowPlaying) {
						current = activity.audioService.getCurrentItem();
					} else {
						// Used as the current item when the service plays another list;
						// currentTrack is then only read together with nowPlaying, which is false.
						current = AudioItem.empty();
					}

					changed = false;
					// The loop ends early once the task is cancelled.
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							key = item.uri;
							boolean currentTrack = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(key)) {
								cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									// A flagged item whose file is missing, or any flagged item
									// while offline, loses its flag.
									if (!(cacheExists && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheExists && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								itemState = cacheItem.state;
								// Queued remote, non-live items start downloading only when
								// downloads are allowed.
								if (ready && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!nowPlaying || !currentTrack)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped service changes nothing.
							if (nowPlaying && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the flag and file checks run.
					changed = false;
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									if (cacheExists && activity.hasCachedFile(cacheItem.fileName)) {
										// A flagged item whose file exists needs no change, so
										// changed stays as it was.
										continue;
									}
									activity.audioCacheService.setItemFlag(key, false);
								} else {
									itemState = cacheItem.state;
									if (itemState != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheExists && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				service = activity.audioCacheService;
			}

			// The Boolean tells onPostExecute whether to redraw; false when there was no playlist
			// or cache service.
			return changed;
		}
	}
}
