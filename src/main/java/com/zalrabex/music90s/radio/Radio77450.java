/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to a bound AudioService. The playlist is built straight from
 * resource arrays, or, when those arrays are expandable, loaded or expanded by
 * Radio77450_PlaylistManager. The manager hands its result back through a static current-playlist
 * slot and announces it with local broadcasts, which PlaylistManagerReceiver handles. Service
 * state changes arrive through AudioServiceReceiver and update the title, the time text and the
 * buttons. Per-track context menu items set sounds after permission checks, share text, manage
 * cached downloads, or fetch track info into a dialog. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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

public class Radio77450
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Station index used only to name the station in share text when no track description is
	 * available; -1 until onCreate replaces it with StationNames.getDefaultIndex.
	 */
	int stationId;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog posts a scrollTo back to it, so the description keeps its place across
	 * recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2, filled by showTrackInfo and carried through the instance-state
	 * bundle. A null or empty value hides the matching heading, divider line and text view in
	 * onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; non-null means a request is
	 * pending. It is parcelled into saved state, and a restored value makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running fetch task, cancelled by the progress dialog's cancel listener and in onDestroy;
	 * showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewHtml: when they are equal, onPrepareDialog skips
	 * the stream-info task and shows the dialog with TrackInfo2.empty(). Saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should show track details; set by showTrackInfo and cleared by the
	 * dialog's OK button or cancel. onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent is
	 * reachable.
	 */
	private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean retainingInstance;
	private PendingLoader pendingLoadTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance, and the manager receiver with the manager's current playlist, so after either both
	 * sides can hold the same object.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. refreshList or
	 * onServiceConnected consumes it, whichever runs first with both a playlist and a service, and
	 * resets it to -1 so it plays at most once.
	 */
	private int autoPlayTrack;
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays need expanding through the manager; then onStop saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Keeps the refresh menu item in onCreateOptionsMenu; without it the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when an expand starts before the options menu exists; onCreateOptionsMenu then replays
	 * showRefreshAction. Saved across recreation.
	 */
	private boolean progressStartPending;
	private MenuItem refreshMenuItem;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound, cacheServiceBound;
	/**
	 * Stops a second bindService while one is still in flight; onStop resets it together with
	 * serviceBound after unbinding.
	 */
	private boolean serviceBindRequested;
	private PlayerType playbackMode;
	/**
	 * One Toast reused by showToast, so quick toggles replace the shown text instead of queueing
	 * new toasts.
	 */
	private Toast toast;

	/**
	 * Control buttons are found lazily and cached; each stays null if the inflated controls layout
	 * lacks that id.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	private SeekBar seekBar;

	/**
	 * Colour from onToolbarSwatchReady, painted as the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * Colours for the control icons and time and title text; applyThemeColor sets both, with the
	 * accent falling back to themeColor.
	 */
	private int themeColor;
	private int themeAccentColor;

	/**
	 * Gate both the context-menu entries and their handlers. As the constructor sets them, only
	 * sharing is on; ringtone, notification and alarm items are not offered.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuShown;
	/**
	 * Flipped by blinkTimer on each tick to blink the time text.
	 */
	private boolean timeVisible;

	/**
	 * Action 1 to 3 and track index carried across a permission request or the system
	 * write-settings screen; -1 means nothing pending. Every exit path, granted or refused, resets
	 * both to -1.
	 */
	private int permissionRequestCode;
	private int pendingRingtoneType;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved and
	 * restored so the title survives recreation, and it is compared with the no_track string when
	 * playback stops.
	 */
	private String statusText;

	/**
	 * Lowercases "Radio" and appends "_event", so the result is "radio_event".
	 */
	private static String getEventName() {
        final String pkgName = "Radio";
		return pkgName.toLowerCase() + "_event";
	}

	/**
	 * Indices, request codes and the station id start at -1, meaning unset; both theme colours
	 * start equal until applyThemeColor runs in onCreate.
	 */
	public Radio77450() {
		this.trackTitleView = null;
		this.currentTimeView = null;
		this.trackInfoView = null;
		this.seekBar = null;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.cacheServiceBound = false;
		this.autoPlayTrack = -1;
		this.autoPlayPending = false;
		this.timeVisible = false;
		this.pendingLoadTask = null;
		this.localBroadcastManager = null;
		this.audioService = null;
		this.audioCacheService = null;
		this.audioServiceReceiver = null;
		this.setRingtoneReceiver = null;
		this.playlistManagerReceiver = null;
		this.playlistExpandable = false;
		this.needRefreshAction = false;
		this.progressStartPending = false;
		this.refreshMenuItem = null;
		this.playButton = this.pauseButton = this.stopButton = null;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareMenuShown = true;
		this.statusText = null;
		this.stationId = -1;
		this.playbackMode = PlayerType.STREAM;
		this.themeAccentColor = this.themeColor = -536870913;
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		this.lastBadHtml = null;
		this.trackInfoScrollY = 0;
		this.showingTrackInfo = false;
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
		this.toast = null;
	}

	/**
	 * Builds share text for a track. For title "Song", no album, artist "Band" and year "1995" it
	 * builds "Song (Band, 1995)", then appends " " plus the URI for remote items. Without a title
	 * it uses the URI alone, otherwise an empty string, and the result is always passed through
	 * the listening_to format.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description;

		if ((audioItem != null)
				&& (audioItem.title != null)
				&& (audioItem.title.length() > 0)) {
			final String title = audioItem.title;
			final String album = audioItem.album;
			final String artist = audioItem.artist;
			final String year = audioItem.year;
			final boolean haveAlbum = (album != null) && (album.length() > 0);
			final boolean haveArtist = (artist != null)
					&& (artist.length() > 0);
			final boolean haveYear = (year != null) && (year.length() > 0);

			description = title;

			// The bracketed part lists whichever of album, artist and year are non-empty, in that
			// order, separated by ", ".
			if (haveAlbum || haveArtist || haveYear) {
				description += " (";

				if (haveAlbum) {
					description += album;

					if (haveArtist) {
						description += ", " + artist;
					}

					if (haveYear) {
						description += ", " + year;
					}
				}
				else if (haveArtist) {
					description += artist;

					if (haveYear) {
						description += ", " + year;
					}
				}
				else if (haveYear) {
					description += year;
				}

				description += ")";
			}

			// Remote items get their URI appended after a space so the receiver of the share can
			// open the stream.
			if (audioItem.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}

				description += audioItem.uri;
			}
		}
		else if ((audioItem != null)
				&& (audioItem.uri != null)
				&& (audioItem.uri.length() > 0)) {
			description = audioItem.uri;
		}
		else {
			description = "";
		}

		description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Stores the action and index first so onRequestPermissionsResult or the rationale dialog can
	 * finish the job later. Without storage permission it asks for it, through a rationale dialog
	 * when the system wants one; with the permission it sets the sound at once.
	 */
	private void setAudioAs(final int action, final int index) {
		this.permissionRequestCode = action;
		this.pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission using the stored action as request code; Cancel or
				// dismissing the dialog drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio77450.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Radio77450.this.permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Radio77450.this.permissionRequestCode = -1;
										Radio77450.this.pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Radio77450.this.permissionRequestCode = -1;
								Radio77450.this.pendingRingtoneType = -1;
							}
						});
			}
			else {
				// The request code is the action itself, 1 to 3, matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						action);
			}
		}
		else {
			// action 1, 2, 3 -> ringtone, notification sound, alarm sound
			switch (action) {
				case 1:
					setTrackAsSound(index, 1);
					break;

				case 2:
					setTrackAsSound(index, 2);
					break;

				case 3:
					setTrackAsSound(index, 4);
					break;
			}

			// The immediate path is finished, so nothing is left pending.
			this.permissionRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the manager service to load "Radio77450_playlist.json", passing the largest cache age
	 * it accepts in milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxCacheAge) {
		final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.LOAD",
				null,
				Radio77450.this,
				Radio77450_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77450_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Static entry points that forward to private members of the given instance: show track info,
	 * clear the task, clear the pending item, reset the scroll offset.
	 */
	static void showLiveTrackInfo(Radio77450 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77450 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77450 radio) {
		radio.gettingTrackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77450 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending item and task at once, then posts the dialog work to the activity's
	 * handler so it runs as a separate message on the handler's thread after this call returns.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		Radio77450.this.gettingTrackInfoItem = null;
		Radio77450.this.trackInfoTask = null;

		if (Radio77450.this.handler != null) {
			Radio77450.this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog before the info dialog opens.
					Radio77450.this.removeDialog(3);

					final StringBuilder sb = new StringBuilder();

					// The comparison with TrackInfo2.empty() is by reference. Only that exact
					// instance, or null, counts as "no stream info".
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						final String lineSeparator = System.getProperty("line.separator");
						final String description = trackInfo.getSongTitle();

						// With a stream song title "Artist - Tune" and item title "Station", the
						// dialog title becomes "Station", two line separators, then "Artist -
						// Tune".
						if (description.length() > 0) {
							Radio77450.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + description;
						}
						else {
							Radio77450.this.trackInfoTitle = audioItem.title;
						}

						// This builds five lines: online status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						Radio77450.this.trackInfoShoutcast = sb.toString();
					}
					else {
						Radio77450.this.trackInfoTitle = audioItem.title;
						Radio77450.this.trackInfoShoutcast = "";
					}

					// This path fills only the title, the stream lines and the description;
					// artist, album and year are emptied so their sections hide.
					Radio77450.this.trackInfoArtist = "";
					Radio77450.this.trackInfoAlbum = "";
					Radio77450.this.trackInfoYear = "";
					Radio77450.this.trackInfoDescription = audioItem.description;
					Radio77450.this.trackInfoScrollY = 0;
					Radio77450.this.showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which copies these fields into the
					// dialog views.
					Radio77450.this.showDialog(2);
					Radio77450.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be
	 * separate objects, then stores its name under "PLAYLIST_MODE". commit writes synchronously.
	 * Menu callers pass null text to switch silently; the shuffle button passes a toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		final Playlist p = this.playlist;

		if (p != null) {
			p.shuffleMode = shuffleMode;
		}

		final AudioService a = this.audioService;
		final Playlist sp = (a != null) ? a.getPlaylist()
				: null;

		if (sp != null) {
			sp.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat, except the service gets it through
	 * setRepeatMode; stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		final AudioService a = this.audioService;

		if (a != null) {
			a.setRepeatMode(repeatMode);
		}

		final Playlist p = this.playlist;

		if (p != null) {
			p.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist. For example,
	 * while the service plays another station's list this screen still shows play.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI different from lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(final String html) {
		return (html != null)
				&& (html.equals(this.lastBadHtml) == false);
	}

	/**
	 * Records the pending action, then on OK opens the system write-settings screen for this
	 * package with request code 50. onActivityResult case 50 reruns setAudioAs if the permission
	 * was granted.
	 */
	private void requestWriteSettingsPermission(final int action, final int index) {
		this.permissionRequestCode = action;
		this.pendingRingtoneType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								it.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								startActivityForResult(it, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio77450.this.permissionRequestCode = -1;
								Radio77450.this.pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Radio77450.this.permissionRequestCode = -1;
						Radio77450.this.pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hands playlist p to the service while keeping the service's place in it. If the service's
	 * list neither matches the activity's playlist nor is the same list as p, it returns without
	 * touching the service. Otherwise it copies the service's current index and player state onto
	 * p before setPlaylist.
	 */
	private void mergeIntoService(final Playlist p) {
		if ((this.audioService != null) && (p != null)) {
			final Playlist sp = this.audioService.getPlaylist();

			if (sp != null) {
				Playlist.prepare();

				if (sp.matches(this.playlist) == false) {
					if (sp.isSameAs(p) == false) {
						return;
					}

					// Trusts the service list's own index only when the item there is what the
					// service says is playing. Otherwise it looks that item up in p by identity,
					// then by URI. Example: the service plays URI X at index 4 of the old list and
					// p holds X at index 2, so p's current index becomes 2.
					int currentIndex = sp.getCurrentIndex();
					AudioItem currentTrack = ((currentIndex != -1) ? sp.getItem(currentIndex)
							: null);

					if ((currentIndex == -1)
							|| (AudioItem.areSame(currentTrack, this.audioService.getCurrentItem()) == false)) {
						currentTrack = this.audioService.getCurrentItem();

						if (currentTrack != null) {
							currentIndex = p.indexOf(currentTrack);

							if (currentIndex == -1) {
								currentIndex = p.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index of -1, or one outside p, leaves p's own current index unchanged.
					if (p.isValidIndex(currentIndex)) {
						p.setCurrentIndex(currentIndex);
					}
				}

				p.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(p);
			// 3 is the same value this activity puts in every PLAYER_TYPE extra.
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * A colour of -1 means derive the text colour from the toolbar theme; if that theme attribute
	 * is missing, themeColor keeps its previous value. The accent comes from the theme with
	 * themeColor as fallback, then the play, pause and stop icons and both text views are tinted.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			final int colorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (colorThemeAttr != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeAttr));
			}
		}
		else {
			this.themeColor = color;
		}

		this.themeAccentColor = this.themeColor;

		final int colorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (colorThemeAttr != 0) {
			this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorThemeAttr),
					this.themeColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null) {
			playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}

		final TextView timeView = (TextView) findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(this.themeColor);
		}

		final ImageView stopImageView = (ImageView) findViewById(R.id.stop);

		if (stopImageView != null) {
			stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// soundType: 1 ringtone, 2 notification sound, 4 alarm sound
	private void setTrackAsSound(final int index, final int soundType) {
		// Checks run in order and the first failure shows a toast and stops: storage mounted,
		// playlist present, item at a valid index, not a live stream, and for ringtones a phone
		// radio. Only then does SetRingtoneService get the item, folder and sound type and do the
		// work, reporting back by broadcast.
		if (isExternalStorageMounted() == false) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem currentTrack = (this.playlist.isValidIndex(index) ? this.playlist.getItem(index)
					                                                          : null);

			if (currentTrack != null) {
				if (currentTrack.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (isPhoneCapable() == false) {
					if (soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
				}

				final Intent ringtoneIt = new Intent(this, SetRingtoneService.class);
				ringtoneIt.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", currentTrack);
				ringtoneIt.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				ringtoneIt.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(ringtoneIt);
			}
			else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily; if the layout has no time view the text is dropped.
	 */
	private void setTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, hands this playlist to the service and sends its play action with
	 * the track index. Clearing trackTitleView makes the next updatePlaybackUi fetch the service's
	 * now-playing text. Nothing is sent when the adapter has no item at that position or no
	 * service is bound. recyclerView must already exist from onCreate.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position)
				: null;

		if ((audioItem != null)
				&& (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent onIt = new Intent(this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass());
			onIt.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(onIt);
			this.trackTitleView = null;

			// When not yet bound it also binds with the same intent, and onServiceConnected
			// refreshes the UI; when bound it refreshes now.
			if (this.serviceBound == false) {
				this.serviceBindRequested = true;
				bindService(onIt, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can still save
	 * the title.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		final String soundTypeName = getString(id);
		return soundTypeName;
	}

	/**
	 * Builds a template playlist with path, source, modes and owner, passes it to the manager
	 * through setCurrentPlaylist, and starts EXPAND with the resource-array ids. The manager saves
	 * after expanding. The refresh action spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio77450_PlaylistManager.class);
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio77450/radio_playlist_406541_432666_77450";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = this.getClass().getName();
		// The template playlist is handed over through setCurrentPlaylist before the service starts.
		// The manager reads it together with the resource-array ids in the extras.
		Radio77450_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77450_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77450_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77450_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77450_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77450_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
	 * restores the saved scroll position. Autoplay runs here only when both the playlist and the
	 * service are present; otherwise onServiceConnected handles it.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_radio77450));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if ((this.playlist == null)
				|| (this.audioService == null)) {
			return;
		}

		if (this.autoPlayTrack >= 0) {
			final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

			// Autoplay only interrupts the service while it is stopped, or while it is paused on
			// some other list. In every other state the request is dropped, and autoPlayTrack is
			// cleared either way so it fires at most once.
			if ((this.audioService.isStopped())
					|| ((this.audioService.isPaused())
					&& (sameList == false))) {
				playTrackAt(this.autoPlayTrack);
			}

			this.autoPlayTrack = -1;
		}
		else if (this.autoPlayPending == false) {
			// No autoplay was requested, so the method ends here.
			return;
		}
		else {
			// A pending request starts the first track under the same stopped-or-paused-elsewhere
			// rule as above.
			final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

			if ((this.audioService.isStopped())
					|| ((this.audioService.isPaused())
					&& (sameList == false))) {
				playTrackAt(0);
			}
		}

		this.autoPlayPending = false;
	}

	/**
	 * Mode settings live in a separately named preferences file, apart from the per-activity list
	 * position in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: the activity's playlist mode, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Scrolls to the row saved under "listIndex", or row 0 if none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			final int firstVisibleItem = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * When no row is fully visible the layout manager returns -1, which is stored as 0. Player
	 * state and current track are saved along with it when a playlist exists.
	 */
	private void saveListState() {
		if (this.layoutManager == null) {
			return;
		}

		int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();

		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);

				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Compares lists only, so it is true even while the service is paused or stopped on this
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * Before API 23 (M) no runtime write-settings grant exists, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as capable.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			final int phoneType = tm.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	private void showRefreshAction() {
		// Without a menu item yet, remember to start once the menu is created
		boolean startWhenReady = true;

		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}

		// Cleared once the action view is expanded, so onCreateOptionsMenu does not start it
		// again.
		this.progressStartPending = startWhenReady;
	}

	/**
	 * Also clears the pending flag, so a menu created later does not spin.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressStartPending = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when
	 * trackTitleView is null, which playTrackAt and onStop arrange. A position of -1 shows "0:00".
	 * While playing it schedules progressUpdater one second later, removing any earlier post so
	 * only one is pending.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService == null)
				|| (isPlayingThisPlaylist() == false)) {
			return;
		}

		if (this.audioService.isActive()) {
			if (this.trackTitleView == null) {
				setTrackTitle(this.audioService.getNowPlayingText());
			}

			int seekPosition = this.audioService.getPosition();

			if (seekPosition != -1) {
				setTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				setTimeText("0:00");
			}

			if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
				this.currentTimeView.removeCallbacks(this.progressUpdater);
				this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * Hands the current playlist through the manager's static slot before starting SAVE, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.SAVE",
				null,
				Radio77450.this,
				Radio77450_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77450_playlist.json");
		Radio77450_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	public void onTrackClick(final int n) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (n < 0) {
			return;
		}

		playTrackAt(n);
		final String eventName = getEventName();
		final String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		if (this.playlist == null) {
			return;
		}

		if (this.playlist.isValidIndex(index) == false) {
			return;
		}

		final AudioItem currentTrack = this.playlist.getItem(index);

		// The group id names the action and the item id carries the track index;
		// onContextItemSelected reads both back.
		if (currentTrack != null) {
			menu.setHeaderTitle(currentTrack.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
		if ((this.ringtoneAllowed) && (isPhoneCapable())) {
			menu.add(1,
					index,
					0,
					R.string.audio_context_menu_ringtone);
		}

		if (this.notificationAllowed) {
			menu.add(2,
					index,
					0,
					R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmAllowed) {
			menu.add(3,
					index,
					0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareAllowed) {
			menu.add(4,
					index,
					0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77450_activity_title);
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
		final String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared theme helper whether the parent is reachable under the "material" theme.
		final boolean reachable = sThemeHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode,
	                             final int resultCode,
	                             final Intent data) {
		switch (requestCode) {
			// Return from the write-settings screen opened by requestWriteSettingsPermission. If
			// writing is now allowed it reruns setAudioAs, which may still ask for storage
			// permission; otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if ((this.permissionRequestCode != -1)
							&& (this.pendingRingtoneType != -1)) {
						setAudioAs(this.permissionRequestCode, this.pendingRingtoneType);
					}

					break;
				}

				this.permissionRequestCode = -1;
				this.pendingRingtoneType = -1;
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or 0 without a playlist.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				final Intent onIt = new Intent(this.audioService.getPlayAction(),
						null,
						this,
						this.audioService.getClass());
				onIt.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex()
								: 0);
				onIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(onIt);

				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				final Intent offIt = new Intent(this.audioService.getPauseAction(),
						null,
						this,
						this.audioService.getClass());
				startService(offIt);
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				final Intent offIt = new Intent(this.audioService.getStopAction(),
						null,
						this,
						this.audioService.getClass());
				startService(offIt);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service when it holds this playlist. Otherwise only
			// the local cursor moves and the list redraws, so the highlight moves without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				final Intent ffwIt = new Intent(this.audioService.getPreviousAction(),
						null,
						this,
						this.audioService.getClass());
				startService(ffwIt);
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent ffwIt = new Intent(this.audioService.getNextAction(),
						null,
						this,
						this.audioService.getClass());
				startService(ffwIt);
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			// Toggles between sequential and shuffle: SEQUENTIAL becomes SHUFFLE and any other
			// mode becomes SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(this.playlist);

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// Items without a track index go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId) {
			case 1:
				// Sound actions check write-settings first. If writing is not allowed the system
				// screen opens, and onActivityResult later resumes with the same action and index.
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						setAudioAs(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}

				break;

			case 2:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						setAudioAs(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}

				break;

			case 3:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						setAudioAs(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}

				break;

			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;

					// Shares describeTrack text, falling back to the station name when the
					// description is empty.
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);

						if (audioItem != null) {
							String description = describeTrack(audioItem);

							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										StationNames.getName(this,
												this.stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			case 11:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);

					// Download-then-play: only for downloadable items that are not live streams.
					// It builds a PendingIntent that plays this track on AudioService once the
					// cache service finishes. Two separate IdGenerator request codes keep the play
					// and load PendingIntents from replacing each other.
					if ((audioItem != null) && (audioItem.isDownloadable())
							&& (audioItem.type.isLiveStream() == false)) {
						final int requestCode = IdGenerator.nextId();
						final Playlist p = this.playlist;
						final String title = audioItem.title;
						final Intent playIt = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIt.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
						playIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

						if (p != null) {
							playIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", p.id);
						}

						playIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77450_PlaylistManager.getActionPrefix());

						if ((title != null) && (title.isEmpty() == false)) {
							playIt.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
						}

						final Intent loadIt = Radio77450_PlaylistManager.createLoadIntent(this,
								"Radio77450_playlist.json");
						playIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIt, 0));
						final PendingIntent next = PendingIntent.getService(this, requestCode, playIt, 0);

						if (next != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the same autoplay PendingIntent starts the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, next);
							}
							else {
								final Intent downloadIt = new Intent(
										"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIt.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
								downloadIt.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								downloadIt
										.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", next);
								startService(downloadIt);
							}

							final String eventName = getEventName();
							final String activityTitle = getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case 14:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 12:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);

					// Download only, with AUTOPLAY false; same downloadable and non-live checks as
					// download-then-play.
					if ((audioItem != null) && (audioItem.isDownloadable())
							&& (audioItem.type.isLiveStream() == false)) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							final Intent downloadIt = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIt.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							downloadIt.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(downloadIt);
						}
					}
				}

				break;

			case 13:
				// Cancelling needs a bound cache service; without one the item is ignored.
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case 19:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							final Intent deleteIt = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIt.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIt);
						}
					}
				}

				break;

			case 16:
				// Pause and stop act only when the chosen row is the current item of this playlist
				// in the service.
				if ((this.audioService != null) && (this.playlist != null)) {
					final boolean playingThisPlaylist
							= (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& (this.playlist.isCurrentIndex(itemId)));

					if (playingThisPlaylist) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						final Intent pauseIt = new Intent(this.audioService.getPauseAction(),
								null,
								this,
								this.audioService.getClass());
						startService(pauseIt);
					}
				}

				break;

			case 17:
				if ((this.audioService != null) && (this.playlist != null)) {
					final boolean playingThisPlaylist
							= (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& (this.playlist.isCurrentIndex(itemId)));

					if (playingThisPlaylist) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						final Intent pauseIt = new Intent(this.audioService.getStopAction(),
								null,
								this,
								this.audioService.getClass());
						startService(pauseIt);
					}
				}

				break;

			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean needNotify = false;
					final boolean playingThisPlaylist
							= (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& (this.playlist.isCurrentIndex(itemId)));

					// Stops playback of the current item and resets its cached size to 0. For any
					// other row only the size is reset, which needs the cache service, and then
					// the list redraws.
					if (playingThisPlaylist) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();

						if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						}

						needNotify = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						needNotify = true;
					}

					if (needNotify) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 6:
				if (this.playlist != null) {
					final AudioItem a = this.playlist.getItem(itemId);

					// Remembers the item and opens progress dialog 3; onPrepareDialog starts the
					// actual fetch.
					if (a != null) {
						this.gettingTrackInfoItem = a;
						Radio77450.this.showDialog(3);
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Handled groups return true even when a permission flag blocked the action.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order: inflate the controls, wire the buttons, set up the list, restore state, read
		// autoplay, then obtain the playlist. Buttons must be looked up after the stub inflates,
		// because the controls live in that stub.
		super.onCreate(savedInstanceState);
		boolean restoredTrackInfoState = false;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77450_activity_title);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

  		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root view.
			viewStub.setInflatedId(View.NO_ID);
			final View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that item changes do not resize the list itself.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultIndex(this);
		}

		if (savedInstanceState != null) {
			// Restores the track-info fields and flags; a saved pending item marks
			// restoredTrackInfoState so the playlist load below uses a max age of 0.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.gettingTrackInfoItem != null) {
				restoredTrackInfoState = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		// Autoplay comes from the intent only on first creation, so recreating after rotation does
		// not restart the track.
		if ((intent != null) && (savedInstanceState == null)) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// While the manager is already loading or expanding, nothing new is started; its broadcast
		// will deliver the playlist. On a fresh start the expandable flag decides whether the
		// refresh item appears.
		if (Radio77450_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77450_track_types,
						R.array.Radio77450_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio77450_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77450_track_types,
					R.array.Radio77450_track_files);

			// Not expandable: the playlist is built straight from the resource arrays and shown at
			// once, without the manager.
			if (this.playlistExpandable == false) {
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio77450/radio_playlist_406541_432666_77450";
				final Playlist.PlaylistExpander builder = pe.addTracks(this,
						R.array.Radio77450_track_files,
						R.array.Radio77450_track_titles,
						R.array.Radio77450_track_descriptions,
						R.array.Radio77450_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
			else {
				// 86400000 ms accepts a cached copy up to 24 hours old; a shown or pending
				// track-info dialog asks for 0 instead.
				this.needRefreshAction = true;
				loadPlaylist((this.showingTrackInfo == false)
						&& (restoredTrackInfoState == false)
						? 86400000L : 0L);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
		final Display d = wm.getDefaultDisplay();

		if (d != null) {
			// Current display rotation is stored in lastRotation.
			this.lastRotation = d.getRotation();
		}

		// -1 makes applyThemeColor take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;

		// Dialogs opened with showDialog are created once by this method and then reused;
		// onPrepareDialog runs before every showing.
		switch (id) {
			case 3:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the pending
						// item, so a restore will not restart it.
						if (Radio77450.this.trackInfoTask != null) {
							Radio77450.this.trackInfoTask.cancel(true);
							Radio77450.this.trackInfoTask = null;
							Radio77450.this.gettingTrackInfoItem = null;
							Radio77450.this.removeDialog(3);
						}
					}
				});
				break;

			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								Radio77450.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Radio77450.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar as an icon; when share is disabled it is
		// removed.
		if (this.shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered only when needed, and an expand that began before the
		// menu existed starts its progress now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressStartPending) {
				showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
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
		// Cancels an unfinished fetch so it cannot post results to a finished activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();

				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			// Share text prefers the service's now-playing text, skipping the no_track string,
			// plus the URI of a remote item. Otherwise it uses describeTrack on the playlist's
			// current item, and last the station name.
			case R.id.share:
				String content = "";

				if ((this.audioService != null)
						&& (this.audioService.isActive())) {
					final String trackName = this.audioService.getNowPlayingText();

					if ((trackName != null) && (trackName.length() > 0)
							&& (trackName.equals(getString(R.string.no_track)) == false)) {
						content = getString(R.string.listening_to, trackName);
					}

					final AudioItem currentItem = this.audioService.getCurrentItem();

					if ((currentItem != null) && (currentItem.isRemote())) {
						if (content.length() > 0) {
							content += " ";
						}

						content += currentItem.uri;
					}
				}
				else if ((this.playlist != null)
						&& (this.playlist.getCurrentIndex() != -1)) {
					final AudioItem audioItem = this.playlist.getCurrentItem();
					content = describeTrack(audioItem);
				}

				if (content.length() == 0) {
					content = getString(R.string.listening_to,
							StationNames.getName(this,
									this.stationId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one the selection goes to the superclass.
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (this.audioService != null) {
					final Intent ofIt = new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					startService(ofIt);
				}

				handled = true;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		saveListState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2: the title falls back to track_has_no_title, and each optional section (artist,
		// album, year, stream status, description) shows its heading, divider and text only when
		// its text is non-empty.
		if ((id == 2)
				&& (this.showingTrackInfo)
				&& (this.trackInfoView != null)) {
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				String title;

				if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
					title = this.trackInfoTitle;
				}
				else {
					title = getString(R.string.track_has_no_title);
				}

				titleText.setText(title);
			}

			final View artistHeading = this.trackInfoView
					.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) this.trackInfoView
					.findViewById(R.id.artist_text);

			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading = this.trackInfoView
					.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView
					.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) this.trackInfoView
					.findViewById(R.id.shoutcast_text);

			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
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
			}
			else {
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

			final View descriptionHeading = this.trackInfoView
					.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView
					.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) this.trackInfoView
					.findViewById(R.id.description_text);

			if ((this.trackInfoDescription != null)
					&& (this.trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollview = (ScrollView) this.trackInfoView
							.findViewById(R.id.scrollview);

					if (scrollview != null) {
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would be clamped to a smaller content height.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, Radio77450.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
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
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item type: stream info for live streams,
			// metadata from the asset file for assets, and stream info from the URI for the rest.
			final AudioItem audioItem = this.gettingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network task and shows
					// the dialog with empty stream info.
					if (isNewHtml(audioItem.uri)) {
						this.gettingTrackInfoItem = audioItem;
						final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio77450$15(this, audioItem));
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else {
					this.gettingTrackInfoItem = audioItem;
					if (audioItem.isAsset()) {
						final MetadataLoader metadataLoader = new MetadataLoader(new Radio77450$16(this, audioItem));
						this.trackInfoTask = metadataLoader;

						try {
							String path = audioItem.uri;

							// Assets sit under the playlist folder when it is set: folder "music"
							// and URI "a.mp3" give "music/a.mp3".
							if ((this.playlist != null) && (this.playlist.folder != null)
									&& (this.playlist.folder.equals("") == false)) {
								path = this.playlist.folder + "/" + path;
							}

							metadataLoader.execute(getAssets().openFd(path));
							// Returning here keeps the StreamInfoTask below from also starting for
							// an asset.
							return;
						}
						catch (final IOException e) {
							// When the asset cannot be opened, the pending state is cleared and a
							// runnable built with the item is posted to the handler.
							e.printStackTrace();
							Radio77450.this.trackInfoTask = null;
							Radio77450.this.gettingTrackInfoItem = null;

							if (Radio77450.this.handler != null) {
								Radio77450.this.handler.post(new Radio77450$17(this, audioItem));
							}

							return;
						}
					}

					final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77450$16(this, audioItem));
					this.trackInfoTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
				}
			}
			else if (this.handler != null) {
				// Nothing is pending, for example after a restore with no saved item, so the
				// progress dialog is removed and a toast shown. Removal is posted so it runs after
				// this prepare call returns.
				this.handler.post(new Radio77450$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults) {
		// Request codes 1 to 3 are the setAudioAs actions, mapped to sound types 1, 2 and 4. Any
		// result, granted or not, clears the pending request.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(this.pendingRingtoneType, 1);
				}

				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(this.pendingRingtoneType, 2);
				}

				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(this.pendingRingtoneType, 4);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. A finished expansion is expanded
		// again, and a saved playlist is loaded, accepting a cached copy up to 24 hours old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio77450_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change; onPause clears
		// it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The live scroll offset is read from the open dialog before saving, so the value restored
		// is where the reader left off.
		if ((this.showingTrackInfo)
				&& (this.trackInfoView != null)) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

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
		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type preference is read from PodcastPreferences on each start.
		this.playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3. The serviceBindRequested check prevents a
		// second bind before onServiceConnected arrives.
		if ((this.serviceBound == false)
				&& (this.serviceBindRequested == false)) {
			this.serviceBindRequested = true;
			final Intent onIt = new Intent("com.zalrabex.music90s.radio.audio.action.START",
					null,
					this,
					AudioService.class);
			onIt.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(onIt, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers use the local broadcast manager, so only broadcasts sent inside this
		// app reach them. Each is created only when null, and onStop nulls it again.
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from the service in case playback changed while the activity was
		// stopped.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding, which would otherwise overlap with it.
		if ((this.playlistExpandable)
				&& (Radio77450_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds and resets both bind flags so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// View references are dropped so the next update looks them up again and refetches the
		// now-playing title.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor,
	                                    final int bodyTextColor) {
		// A background of -1 leaves the controls' colour unchanged; the text colour goes to
		// applyThemeColor, where -1 means derive it from the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout llMusicControls
					= (LinearLayout) findViewById(R.id.music_controls);

			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each tick flips the time text between visible and invisible; state broadcasts start it, and
	 * pausing stops it.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		public void run() {
			if (Radio77450.this.currentTimeView != null) {
				if (Radio77450.this.timeVisible) {
					Radio77450.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Radio77450.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Radio77450.this.timeVisible = !Radio77450.this.timeVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity and used to post dialog work back to it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * On connect it takes the service from the binder's reference, refreshes the UI and reconciles
	 * playlists. An empty service gets this playlist; if the service already holds the same list,
	 * the activity adopts the service's instance so the adapter shows the service's cursor. Any
	 * pending autoplay then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			Radio77450.this.audioService = (AudioService) binder.serviceReference.get();
			Radio77450.this.serviceBound = true;
			updatePlaybackUi();

			if ((Radio77450.this.audioService != null)
					&& (isPlayingThisPlaylist())
					&& (Radio77450.this.audioService.getState() == AudioService.PlaybackState.Paused)
					&& (Radio77450.this.blinkTimer != null)) {
				Radio77450.this.blinkTimer.stop();
			}

			if ((Radio77450.this.playlist != null)
					&& (Radio77450.this.audioService != null)) {
				final Playlist p = Radio77450.this.audioService.getPlaylist();

				if ((p == null) || (p.size() == 0)) {
					Radio77450.this.audioService.setPlaylist(Radio77450.this.playlist);
					Radio77450.this.audioService.playerType = 3;
					Radio77450.this.audioService.setAutoPlay(false);
				}
				else if (Radio77450.this.playlist.isSameAs(p)) {
					Radio77450.this.playlist = p;
					Radio77450.this.audioService.playerType = 3;
					Radio77450.this.audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) Radio77450.this.recyclerView
																																 .getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				if (Radio77450.this.autoPlayTrack >= 0) {
					playTrackAt(Radio77450.this.autoPlayTrack);
					Radio77450.this.autoPlayTrack = -1;
					Radio77450.this.autoPlayPending = false;
				}
				else if (Radio77450.this.autoPlayPending) {
					playTrackAt(0);
					Radio77450.this.autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept.
			Radio77450.this.serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and tells it which cache files to use:
	 * "audio_cache.dat" as the current file and "Radio77450_cache.dat" to preload.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			Radio77450.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Radio77450.this.cacheServiceBound = true;
			Radio77450.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio77450.this.audioCacheService.preload("Radio77450_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			Radio77450.this.cacheServiceBound = false;
			Radio77450.this.pendingLoadTask = null;
		}
	};

	/**
	 * Updates the seek bar and time text from the service position, with -1 shown as "0:00", then
	 * reschedules itself one second later only while playing. Without a seek bar it posts on
	 * currentTimeView instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (Radio77450.this.audioService != null) {
				if (Radio77450.this.seekBar != null) {
					int position = Radio77450.this.audioService.getPosition();

					if (position != -1) {
						Radio77450.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio77450.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (Radio77450.this.audioService.isPlaying()) {
						Radio77450.this.seekBar.postDelayed(Radio77450.this.progressUpdater,
								1000L);
					}
				}
				else {
					int position = Radio77450.this.audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (Radio77450.this.audioService.isPlaying()) {
						Radio77450.this.currentTimeView.postDelayed(Radio77450.this.progressUpdater,
								1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs off the main thread to bring each item's cache state into line with the files on disk
	 * and with what the service is playing. It returns whether anything changed, and onPostExecute
	 * redraws the list only then. activity must be set before execute, since doInBackground
	 * dereferences it at once.
	 */
	final class PlaylistCacheTask
			extends AsyncTask<Void, Void, Boolean> {
		Radio77450 activity;

		@Override
		protected Boolean doInBackground(final Void... params) {
			if ((this.activity.playlist == null)
					|| (this.activity.audioCacheService == null)) {
				if (this.activity.playlist != null) {
					final AudioCacheService svc = this.activity.audioCacheService;
				}

				return Boolean.FALSE;
			}

			// Cached entries stay valid only while isConnected is true and their file exists;
			// queued items are downloaded only when isDownloadAllowed is true.
			final boolean onWifi = NetworkState.isConnected();
			final boolean onNetwork = NetworkState.isDownloadAllowed();
			boolean haveChanges = false;

			if (this.activity.audioService != null) {
				boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is compared instead of a
				// real current item.
				AudioItem currentItem = ((sameList)
						? this.activity.audioService.getCurrentItem()
						: AudioItem.empty());
				final int n = this.activity.playlist.size();

				for (int i = 0; (i < n) && (isCancelled() == false); ++i) {
					final AudioItem audioItem = this.activity.playlist.getItem(i);

					if (audioItem == null) {
						continue;
					}

					final String uri = audioItem.uri;
					final boolean isCurrentItem = audioItem.isSameAs(currentItem);

					// If cached: is it still playable?
					if (this.activity.audioCacheService.hasItem(uri)) {
						final CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);

						// A cached item keeps its flag only if its file still exists; otherwise
						// the flag is cleared.
						if (ci.cached) {
							if ((onWifi)
									&& (this.activity.audioCacheService != null)
									&& (ci.fileName != null)
									&& (ci.fileName.length() > 0) && (
									(new File(this.activity.audioCacheService
											.getFilePath(ci.fileName)).exists()))) {
								// no change
							}
							else {
								this.activity.audioCacheService.setItemFlag(uri, false);
								haveChanges = true;
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							if ((onWifi)
									&& (this.activity.audioCacheService != null)
									&& (ci.fileName != null)
									&& (ci.fileName.length() > 0) && (
									(new File(this.activity.audioCacheService
											.getFilePath(ci.fileName))
											.exists()))) {
								this.activity.audioCacheService.setItemFlag(uri, true);
							}
							else {
								this.activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
							}

							haveChanges = true;
						}

						if ((onNetwork) && (ci.state == CacheItem.CacheState.QUEUED)) {
							if ((audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
								this.activity.audioCacheService.downloadFile(audioItem.uri);
							}
						}
						else if (((ci.state == CacheItem.CacheState.PLAYING) || (ci.state == CacheItem.CacheState.STREAMING))
								&& ((sameList == false) || (isCurrentItem == false))) {
							this.activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.STOPPED);
							haveChanges = true;
						}
					}

					// The current item's state copies the service: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (sameList && isCurrentItem) {
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STREAMING);
							}
							else {
								this.activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PLAYING);
							}

							haveChanges = true;
						}
						else if (this.activity.audioService.isPaused()) {
							this.activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.PAUSED);
							haveChanges = true;
						}
					}
				}
			}
			else {
				// Without a service only the cached and downloaded reconciliation runs; continue
				// skips haveChanges for entries left as they were.
				final int n = this.activity.playlist.size();

				for (int i = 0; (i < n) && (isCancelled() == false); ++i) {
					final AudioItem audioItem = this.activity.playlist.getItem(i);

					if (audioItem == null) {
						continue;
					}

					final String uri = audioItem.uri;

					// If cached: is it still playable?
					if (this.activity.audioCacheService.hasItem(uri)) {
						final CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);

						if (ci.cached) {
							if ((onWifi)
									&& (this.activity.audioCacheService != null)
									&& (ci.fileName != null)
									&& (ci.fileName.length() > 0) && (
									(new File(this.activity.audioCacheService
											.getFilePath(ci.fileName)).exists()))) {
								continue;
							}
							else {
								this.activity.audioCacheService.setItemFlag(uri, false);
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							if ((onWifi)
									&& (this.activity.audioCacheService != null)
									&& (ci.fileName != null)
									&& (ci.fileName.length() > 0) && (
									(new File(this.activity.audioCacheService
											.getFilePath(ci.fileName)).exists()))) {
								this.activity.audioCacheService.setItemFlag(uri, true);
							}
							else {
								this.activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
							}
						}
						else {
							continue;
						}

						haveChanges = true;
					}
				}
			}

			return haveChanges;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean haveChanges) {
			// The list redraws only when the task was not cancelled, something changed and the
			// list still exists.
			if ((isCancelled() == false)
					&& (haveChanges.booleanValue())
					&& (this.activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver {
		// Called when the BroadcastReceiver is receiving an Intent
		// broadcast.

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another station's
			// playback does not change this screen.
			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				final int playerType = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				final AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(state);

				switch (pbs) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if ((Radio77450.this.blinkTimer != null)
								&& (Radio77450.this.currentTimeView != null)) {
							Radio77450.this.blinkTimer.start();
							Radio77450.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (Radio77450.this.blinkTimer != null) {
							Radio77450.this.blinkTimer.stop();
						}

						break;

					case Preparing:
						if (Radio77450.this.audioService != null) {
							setTrackTitle(Radio77450.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((Radio77450.this.blinkTimer != null)
								&& (Radio77450.this.currentTimeView != null)) {
							Radio77450.this.blinkTimer.start();
							Radio77450.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Radio77450.this.seekBar != null) {
							Radio77450.this.seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// Stopped resets the seek bar and time to zero, shows play, and clears the
					// title unless it already shows the no_track text.
					case Stopped:
						if (Radio77450.this.seekBar == null) {
							Radio77450.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Radio77450.this.seekBar != null) {
							Radio77450.this.seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((Radio77450.this.blinkTimer != null)
								&& (Radio77450.this.currentTimeView != null)) {
							Radio77450.this.blinkTimer.start();
							Radio77450.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if ((Radio77450.this.statusText != null)
								&& (Radio77450.this.statusText.equals(
								getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}

						break;
				}

				// Every state change redraws the list so row indicators follow the service.
				final RecyclerView.Adapter adapter = Radio77450.this.recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts update the seek bar when it exists and the time text in any
				// case; a missing extra counts as 0.
				if (Radio77450.this.seekBar != null) {
					final int seekPosition =
							intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",
									0);
					Radio77450.this.seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					final int seekPosition =
							intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying
						= intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While stopped, any new text is blanked
				// unless the title already shows no_track, which keeps a stopped screen from
				// showing a stale track.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else if ((Radio77450.this.audioService != null)
						&& (Radio77450.this.audioService.getState()
						== AudioService.PlaybackState.Stopped)
						&& (Radio77450.this.statusText != null)
						&& (Radio77450.this.statusText.equals(
						getString(R.string.no_track)) == false)) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if (("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) == false)
					&& "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message leaves the
				// title as it is.
				final String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		// Called when the BroadcastReceiver is receiving an Intent
		// broadcast.

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		// Called when the BroadcastReceiver is receiving an Intent
		// broadcast.

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// sameList is computed before this.playlist is replaced: true when the service has no
			// list or holds the old one. The loaded playlist is merged into the service, shown,
			// saved back, and handed to the service when sameList is true.
			if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameList = (Radio77450.this.audioService != null)
						&& ((Radio77450.this.audioService.getPlaylist() == null)
						|| (Radio77450.this.audioService.getPlaylist()
						.isSameAs(Radio77450.this.playlist)));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio77450.this.playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist p = Radio77450_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					Radio77450.this.playlist = p;
					// A loaded playlist keeps the current repeat mode and takes the shuffle mode from
					// getPlaylistMode. Modes stored in the file are not kept.
					Radio77450.this.playlist.repeatMode = repeatMode;
					Radio77450.this.playlist.shuffleMode = shuffleMode;

					mergeIntoService(Radio77450.this.playlist);
					refreshList();
					savePlaylist();

					if (sameList) {
						Radio77450.this.audioService.setPlaylist(Radio77450.this.playlist);
						Radio77450.this.audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ((Radio77450.this.audioService != null)
							&& (isPlayingThisPlaylist())
							&& (Radio77450.this.audioService.getState()
							== AudioService.PlaybackState.Paused)
							&& (Radio77450.this.blinkTimer != null)) {
						Radio77450.this.blinkTimer.stop();
					}
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so it is built again by expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a loaded playlist but without saving, since expandPlaylist asks the
				// manager to save after expanding; the refresh progress then stops.
				final boolean sameList = (Radio77450.this.audioService != null)
						&& ((Radio77450.this.audioService.getPlaylist() == null)
						|| (Radio77450.this.audioService.getPlaylist()
						.isSameAs(Radio77450.this.playlist)));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio77450.this.playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist p = Radio77450_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					Radio77450.this.playlist = p;
					Radio77450.this.playlist.repeatMode = repeatMode;
					Radio77450.this.playlist.shuffleMode = shuffleMode;

					mergeIntoService(Radio77450.this.playlist);
					refreshList();

					if (sameList) {
						Radio77450.this.audioService.setPlaylist(Radio77450.this.playlist);
						Radio77450.this.audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if (("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false)
					&& "com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status is acted on, by stopping the refresh progress;
				// valueOf throws for a status name it does not know.
				final String statusMessage = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

				if (statusMessage != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
}
