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
import android.content.res.Resources;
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
 * Acts as the click target for its own buttons and as the row-click and row-context-menu listener
 * for PlaylistAdapter, which updateList passes this activity to.
 */
public class Radio77454 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives the result of the write-settings screen that requestWriteSettingsPermission opened.
	 * The result code is not used; canWriteSettings is asked again, so only the real system
	 * setting decides whether the stored ringtone request goes on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Do the original request if the user granted the permission.
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
				{
					// Resumes the stored request with the same code and row, which now moves on to
					// the storage-permission step.
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestValue);
				}
			}
			else
			{
				// Clearing both values on denial keeps a later permission result from acting on a
				// row chosen earlier.
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}

		// Every request code reaches the base class as well, so its own activity results are still
		// delivered.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each branch returns on its own, and an id that matches none of them is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		// Handle on-click for widgets under our control.

		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// The playlist is handed to the service before the play intent is sent, so the service
		// plays this activity's list and not one it held before.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Set the playlist.
				audioService.setPlaylist(playlist);

				// Set the player type.
				audioService.playerType = 3;

				// Start playback.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the playlist's current selection, so after the list has
				// been stepped with prev or next while idle, play starts at that row; for example
				// a selection of 4 sends 4, and a null playlist sends 0.
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		else if (id == R.id.pause)
		{
			// Pause and stop only reach the service while it is bound; before the connection
			// arrives the taps do nothing.
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

			return;
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			return;
		}

		else if (id == R.id.prev)
		{
			// When the service is playing this list, the step is left to the service. Otherwise
			// only the local selection moves and the list redraws, so the highlighted row changes
			// without starting playback.
			if (isPlayingOurPlaylist())
			{
				// Our playlist is playing.
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				// We aren't currently playing.
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Moves the playlist's current index back; the next tap on play starts from
					// that row.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			return;
		}

		else if (id == R.id.next)
		{
			if (isPlayingOurPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// MANUAL is passed as the reason, which lets Playlist tell a user step apart
					// from an automatic advance.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			return;
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();

			// Toggle the mode.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and shows a
			// toast naming the new mode.
			Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);

			// Advance the repeat mode.
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}

			return;
		}
	}

	/**
	 * The item id carries the playlist position, set in onCreateTrackContextMenu, and the group id
	 * selects the action. Every handled group returns true even if it did nothing, for example
	 * when there is no playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int intentItem = item.getItemId();

		// Rows added in onCreateTrackContextMenu always carry their position as the item id, so an
		// id of -1 belongs to a menu item from elsewhere and goes to the base class.
		if (intentItem == -1)
		{
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();

		switch (menuGroup)
		{
			// Stores the item and opens the progress dialog; onPrepareDialog then reads
			// pendingTrackItem to choose which fetch task to start.
			case MENU_GROUP_SHOW_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(intentItem);

					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_HAVE_TITLE);
					}
				}
				break;
			}

			case MENU_GROUP_SET_AS_RINGTONE:
			{
				// When system settings can already be written, the request goes straight to the
				// storage-permission step; otherwise the write-settings screen is asked for first,
				// and onActivityResult continues from there. With the flag off, the tap does
				// nothing.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_RINGTONE, intentItem);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, intentItem);
					}
				}
				break;
			}

			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, intentItem);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, intentItem);
					}
				}
				break;
			}

			case MENU_GROUP_SET_AS_ALARM_SOUND:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, intentItem);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, intentItem);
					}
				}
				break;
			}

			// Shares the row's text as plain text through ACTION_SEND; a missing playlist or item
			// produces a toast instead, and no chooser is opened.
			case MENU_GROUP_SHARE:
			{
				Intent shareIntent = null;

				if (shareEnabled)
				{
					String shareText;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(intentItem);
						if (audioItem != null)
						{
							// buildTitle wraps the row's title, album, artist, year and remote uri
							// in the listening_to string.
							shareText = buildTitle(audioItem);
							if (shareText.length() == 0)
							{
								// Fall back to the station name.
								shareText = getString(R.string.listening_to,
										StationNames.getName(this, sourceId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				// This action only applies to item types we can download,
				// and it only applies if we have a playlist.
				Playlist playlistForAction = playlist;
				// The playlist is read once into a local, so the item lookup and the pending
				// intent built from it use the same object even if the field is replaced
				// meanwhile.
				if (playlistForAction != null)
				{
					AudioItem audioItem = playlistForAction.getItem(intentItem);
					// Live streams and items that are not downloadable are skipped without any
					// message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Generate a random id as the requestCode.
						int requestCode = IdGenerator.nextId();

						// A fresh IdGenerator id is used as the request code because
						// PendingIntent.getService hands back an existing PendingIntent for an
						// equal intent with the same code; distinct codes keep one download's play
						// request from replacing another's.
						PendingIntent intent = getPlayAfterDownloadIntent(
							requestCode,
							intentItem,
							audioItem.title,
							playlistForAction);
						// Both download paths carry the same pending intent, so playback starts
						// only once the download has finished.
						if (intent != null)
						{
							// Download the item and set an intent to play it.
							if (audioCacheService != null)
							{
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD intent with the same uri, autoplay flag and play intent
								// starts it.
								audioCacheService.download(audioItem.uri, false, true, intent);
							}
							else
							{
								Intent downloadIntent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD_ONLY:
			{
				// This action only applies to item types we can download,
				// and it only applies if we have a playlist.
				Playlist playlistForAction = playlist;
				if (playlistForAction != null)
				{
					AudioItem audioItem = playlistForAction.getItem(intentItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same checks as download-and-play, but AUTOPLAY is false and no play
						// intent is attached, so the file is only stored.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback, so before
				// it connects the action does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(intentItem);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Both play groups go through playTrack, which selects the row and sends the play
			// intent.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_TRACK:
				playTrack(intentItem);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PAUSE_PLAYBACK:
			{
				boolean ourPlaylistIsPlaying;

				// Pause acts only when this activity's playlist is the one in the service and the
				// chosen row is its current track; pausing any other row does nothing.
				if (audioService != null && playlist != null)
				{
					ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (ourPlaylistIsPlaying && playlist.isCurrentIndex(intentItem))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case MENU_GROUP_STOP_PLAYBACK:
			{
				boolean ourPlaylistIsPlaying;

				if (audioService != null && playlist != null)
				{
					ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (ourPlaylistIsPlaying && playlist.isCurrentIndex(intentItem))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case MENU_GROUP_STOP_AND_DELETE_FROM_CACHE:
			{
				boolean ourPlaylistIsPlaying;
				boolean stopped;

				// Deleting from the cache does not depend on the cache row being current, but
				// stopping does: only the current row of the playing list is stopped first.
				if (audioService != null && playlist != null)
				{
					stopped = false;

					ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the row is playing, playback is stopped directly through the bound
					// service before its cache entry is cleared, so the file is not removed under
					// a running player.
					if (ourPlaylistIsPlaying && playlist.isCurrentIndex(intentItem))
					{
						// Stop playback of this item.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The call stops at once instead of sending a stop intent, so the cache
						// entry changes only after playback has ended.
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							// Delete it from cache.
							String actualPosition = playlist.getUri(intentItem);
							// The cache is addressed by getUri of the row, not by the
							// row index itself. A size of 0 marks the entry deleted.
							audioCacheService.setItemSize(actualPosition, 0);
						}
						stopped = true;
					}
					else if (audioCacheService != null)
					{
						// Delete the item from cache.
						String actualPosition = playlist.getUri(intentItem);
						audioCacheService.setItemSize(actualPosition, 0);
						stopped = true;
					}

					// The list redraws only when a cache entry was changed; with no cache service
					// and a row that is not playing, nothing changes and nothing redraws.
					if (stopped)
					{
						// Tell the list to synch up with the cache entry.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Unlike the stop-and-delete group, this deletes by the item's uri through
			// deleteCachedFile, and when the cache service is not bound it falls back to a DELETE
			// intent.
			case MENU_GROUP_DELETE_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(intentItem);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				// Groups that are not handled here go to the base class; every handled group falls
				// through to return true.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters: the broadcast manager is fetched before onStart registers receivers, the
	 * controls are inflated before the buttons are looked up, and the saved flags are restored
	 * before the playlist source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart and onStop use this manager for all three receivers; because onStart always
		// follows onCreate, it is set by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Fill in our activity title.
		setToolbarTitle(R.string.Radio77454_activity_title);

		// Replace the music controls with radio controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is switched to the radio controls layout before inflating, so the play,
			// pause and stop ids found below belong to that layout.
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id given in its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields nothing, the stub is hidden so no empty space is left for the
			// controls.
			if (inflated == null)
			{
				// We couldn't inflate it: hide it.
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize the play button.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// A button missing from the layout is skipped here; updatePlayPauseVisibility looks it up
		// again later.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Initialize the pause button.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Initialize the stop button.
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up the track list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row layout does not change the list's size, so RecyclerView can skip remeasuring
		// itself when the rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 sentinel is replaced by the station's default index, which the share actions use
		// to name the station when there is no track text.
		if (sourceId == -1)
		{
			sourceId = StationNames.getDefaultIndex(this);
		}

		boolean getTrackInfo = false;

		// On recreation, the info-dialog text, scroll offset, status title and refresh flags come
		// back from the bundle written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_TRACK_INFO_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
			// A non-null saved item means a track-info fetch was running when the activity was
			// destroyed, which changes the playlist age passed to loadPlaylist below.
			if (pendingTrackItem != null)
			{
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// The saved title is put back at once, so the title view is not blank while the
			// service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_REFRESH_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The auto-play track is read only on first creation; after recreation a value still held
		// is kept, so the same request is not taken from the intent a second time.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Don't request autoplay here: wait 'til the audio service connects.
		pendingAutoPlay = false;

		// Starts a new load only when the manager is idle; if a load or expansion is already
		// running, its broadcast will deliver the playlist and only the flags and spinner are
		// restored here.
		if (!Radio77454_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is built in the background by the manager; any other one is
			// built here at once from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio77454_track_types,
					R.array.Radio77454_track_files);

			if (playlistExpandable)
			{
				// Passes the full one-day limit normally, but 0 when the info dialog was showing
				// or being fetched before recreation.
				needRefreshAction = true;

				// Load the playlist asynchronously.
				loadPlaylist(
						!showingTrackInfo && !getTrackInfo ? DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0);
			}
			else
			{
				// Make a playlist from the standard arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same PLAYLIST_FILE_PATH is used by expandPlaylist, so playlists built either
				// way carry the same path.
				expander.path = PLAYLIST_FILE_PATH;

				Playlist.PlaylistExpander trackExpander = expander.addTracks(
						this,
						R.array.Radio77454_track_files,
						R.array.Radio77454_track_titles,
						R.array.Radio77454_track_descriptions,
						R.array.Radio77454_track_types);
				// The built playlist takes the current shuffle mode, repeat OFF and this
				// activity's class name as owner, matching the template that expandPlaylist sends.
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				// updateList then creates the adapter for this playlist and handles any pending
				// auto-play request.
				playlist = trackExpander.build();

				// Update the visible list.
				updateList();
			}
		}
		else
		{
			// With a saved bundle these flags were already restored; without one they are worked
			// out again from the resource arrays.
			if (savedInstanceState == null)
			{
				// If we were loading or expanding, and there's no saved state, then
				// turn the Refresh action back on.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio77454_track_types,
								R.array.Radio77454_track_files);
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Radio77454_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Request ads for the activity.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember how the display is oriented.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored only when a default display is returned.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Set initial colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialogs are created once per id and kept, so their content is filled in each time by
	 * onPrepareDialog and not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_HAVE_TITLE:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK and on cancel keeps the dialog from
								// being reopened after the next recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GET_TRACK_HAVE_TITLE:
			{
				// An indeterminate progress dialog shown while a fetch task runs; onPrepareDialog
				// starts that task each time the dialog is shown.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the current task, if it's valid.

						if (trackInfoTask != null)
						{
							// cancel(true) allows the worker thread to be interrupted, and the
							// fields are cleared so a late result is not shown.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// Removing the dialog drops the kept instance, so the next showDialog
							// builds it again and onPrepareDialog starts a new task.
							removeDialog(DIALOG_GET_TRACK_HAVE_TITLE);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The menu is rebuilt from the resource each time; the refresh item is kept only while a
	 * background playlist is in use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Configure our menu items.
		if (shareMenuEnabled)
		{
			// The share item is always shown as an action with its icon, and removed entirely when
			// share is turned off.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is stored so startRefreshSpinner and stopRefreshSpinner can expand and
		// collapse its action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed is started now.
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running info task is cancelled so its result does not arrive after the activity is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Only the reference is dropped here; unbinding is done in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called by PlaylistAdapter when a row is tapped; a negative position such as -1 is ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// Handle item clicks.

		if (position < 0)
		{
			return;
		}

		// Play the requested track ID.
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();

		return;
	}

	/**
	 * success marks the item as handled; when it is false, the last line passes the item to the
	 * base class, so the shuffle items also reach it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.RepeatMode mode;
		Playlist.ShuffleMode shuffleMode;
		boolean success = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share the currently-playing song.
				String shareText = "";
				// While the service is active its now-playing text is used, and for a remote item
				// the uri is appended; for example a title T with a remote uri U gives the
				// listening_to text of T, a space, then U.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Only when the service is inactive is the playlist's selected row shared
					// instead, built with buildTitle.
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildTitle(audioItem);
				}
				// When nothing else gave text, the station name for sourceId is shared.
				if (shareText.length() == 0)
				{
					// Fall back to the station name.
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, sourceId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.goto_current_track:
			{
				// This item only shows a toast saying there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Set the playlist mode to sequential.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				// After changing the mode, success is set to false so the base class also sees the
				// item.
				success = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				success = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Set the playlist mode to no repeat.
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else
				{
					success = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Set the playlist mode to repeat all.
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else
				{
					success = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				// Set the playlist mode to repeat current.
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else
				{
					success = false;
				}
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so updateList can restore it when
				// the expanded list arrives.
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			default:
				success = false;
				break;

		}

		// The || only calls the base class when success is false.
		return success || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the scroll position and current track even if the activity
		// is later killed.
		saveListState();

		// retainingConfig is set true in onRetainCustomNonConfigurationInstance and cleared again
		// here.
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the kept view; for the progress
	 * dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_HAVE_TITLE:
			{
				// If the view was never created or the dialog is not meant to show, the fields are
				// left as they are.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}

				TextView v;
				View h;
				View l;

				// An empty or missing title shows the track_has_no_title text instead.
				v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null)
				{
					v.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				h = trackInfoView.findViewById(R.id.artist_heading);
				l = trackInfoView.findViewById(R.id.artist_line);
				v = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its field is non-empty, and hides all
				// three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						// Scroll to saved position.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posting the scroll defers it until after layout, so the saved
						// trackInfoScrollY offset is applied to content that has already been
						// measured.
						if (scrollView != null)
						{
							// Wait for the view to be laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// The scroll offset is read when the runnable runs, not when
									// it is posted.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GET_TRACK_HAVE_TITLE:
			{
				// Chooses one of four paths: a live stream with a new uri starts StreamInfoTask2;
				// a live stream whose uri equals lastBadHtml shows the basic info at once; an
				// asset runs MetadataLoader; anything else runs StreamInfoTask.
				AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// Live streams are handled first and return early.
					if (trackItem.type.isLiveStream())
					{
						// hasNewHtml is true when the uri differs from lastBadHtml, so the server
						// is asked again only for a uri that is not the one stored in lastBadHtml.
						if (hasNewHtml(trackItem.uri))
						{
							// Start a new task.
							pendingTrackItem = trackItem;
							// The task is stored in trackInfoTask so the progress dialog's cancel
							// listener and onDestroy can cancel it.
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio77454$15(this, trackItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{trackItem.uri});
							break;
						}

						// Show what we know without asking the server again.
						showTrackInfo(trackItem, TrackInfo2.empty());
						break;
					}

					pendingTrackItem = trackItem;
					// Asset tracks are read from the app's own assets through a file descriptor
					// instead of being fetched by uri.
					if (trackItem.isAsset())
					{
						// Radio77454$16 receives the result of both MetadataLoader and the
						// StreamInfoTask below.
						MetadataLoader metadataLoader = new MetadataLoader(new Radio77454$16(this, trackItem));
						trackInfoTask = metadataLoader;
						try
						{
							// Get an open file descriptor from the assets directory.
							String assetFileName = trackItem.uri;
							// The asset path joins the playlist folder and the uri; for example
							// folder music and uri a.mp3 give music/a.mp3, while a null or empty
							// folder leaves a.mp3.
							String assetFolder = playlist != null ? playlist.folder : null;
							// The empty-string check keeps a leading slash out of the path when
							// the folder is blank.
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + assetFileName : assetFileName;
							metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// openFd failed. The pending state is cleared first, then
							// Radio77454$17 replaces the progress dialog with the basic info
							// dialog.
							e.printStackTrace();

							// Failed to get an open file descriptor.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Radio77454$17(this, trackItem));
							}
						}
						break;
					}

					// Start a new task.
					StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77454$16(this, trackItem));
					// Any other track type is fetched by uri with StreamInfoTask.
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{trackItem.uri});
				}
				else
				{
					// With no item to describe, Radio77454$18 is posted to the handler instead of
					// starting a task.
					if (handler != null)
					{
						handler.post(new Radio77454$18(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called by PlaylistAdapter for long-pressed rows; invalid positions get no menu at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Set up the context menu for the playlist.
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Each item added takes the row position as its item id, which onContextItemSelected
			// reads back.
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The info entry is offered only when the row has an item; otherwise the menu gets
				// a generic header.
				menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, while notification and alarm entries only
			// need their flags.
			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The request code here is the pendingRequestCode passed to requestPermissions, so each
	 * REQUEST value picks the matching ringtone type.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first result is checked, because each request asks for just
		// WRITE_EXTERNAL_STORAGE.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user granted us permission. Proceed with our action.
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user granted us permission. Proceed with our action.
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user granted us permission. Proceed with our action.
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// Codes not used here go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the pending request code and value.
		pendingRequestCode = -1;
		// The pending pair is cleared after every result, granted or not, and also for codes that
		// were passed on.
		pendingRequestValue = -1;
	}

	/**
	 * Runs when coming back from the stopped state; only background-managed playlists are
	 * refreshed.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// The ad refresh and the playlist refresh both depend on playlistExpandable.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// See what state the playlist is in.
			PlaylistStatus status = Radio77454_PlaylistManager.getStatus(this);
			// An EXPANDED status starts a new expansion, a SAVED one reloads the file with the
			// one-day limit, and any other status is left alone.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand it again.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Try to reload it.
				loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each field written here is read back in onCreate under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when present, so its presence in the bundle tells onCreate that
		// a fetch was in progress.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackItem);
		}
		savedInstanceState.putString(KEY_TRACK_INFO_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_REFRESH_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read the user's playerType preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service if necessary.
		if (!audioServiceBound && !audioServiceBinding)
		{
			// Bind audio playback service.
			audioServiceBinding = true;
			// audioServiceBinding was set just above, so a second onStart before the connection
			// arrives does not bind again.
			Intent i = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
			// audioService and reconciles playlists.
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register the audio service intent receiver.
		if (audioServiceReceiver == null)
		{
			// Service broadcasts for playback state, now-playing text, position, track changes and
			// errors all go to AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register the set ringtone intent receiver.
		if (setRingtoneReceiver == null)
		{
			// Result broadcasts from SetRingtoneService go to SetRingtoneReceiver.
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register the playlist manager intent receiver.
		if (playlistManagerReceiver == null)
		{
			// Every result from the playlist manager, including errors, goes to
			// PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the UI to reflect current state of playback.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current set of playing tracks.
		if (playlistExpandable && !Radio77454_PlaylistManager.isSavingOrExpanding(this))
		{
			// The playlist is saved only when no save or expansion is already running in the
			// manager.
			savePlaylist();
		}

		// Stop any background task.
		if (cacheTask != null)
		{
			// The cache task is cancelled so it does not keep working, or redraw the list, after
			// the activity has stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service.
		if (audioServiceBound)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Unregister the broadcast receivers.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release cached widgets.
		trackTitleView = null;
		// The title view and seek bar are dropped and looked up again on next use, after the views
		// may have changed.
		seekBar = null;

		// Make sure the refresh item is not waiting for a pending task.
		stopRefreshSpinner();
	}

	/**
	 * Called with the toolbar's swatch colors; -1 means a color was not given.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// Color the music controls bar with the primary color.

		if (primary != -1)
		{
			// The primary color is kept in toolbarColor and also fills the controls bar.
			toolbarColor = primary;
			LinearLayout indicatorBar = (LinearLayout) findViewById(R.id.music_controls);
			if (indicatorBar != null)
			{
				indicatorBar.setBackgroundColor(toolbarColor);
			}
		}

		// Color the playback buttons, track title and current time.
		applyToolbarTheme(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio77454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * The parent can be reached only when the theme helper reports the material theme as
	 * reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * The parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;

	/**
	 * -1 stands for no station chosen; onCreate replaces it with the default index.
	 */
	int sourceId = -1;

	/**
	 * The menu group ids select the context action, while the item id holds the row position.
	 */
	private static final int MENU_GROUP_SET_AS_RINGTONE = 1;

	private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;

	private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;

	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_SHOW_INFO = 6;

	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;

	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

	private static final int MENU_GROUP_PLAY = 14;

	private static final int MENU_GROUP_PLAY_TRACK = 15;

	private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;

	private static final int MENU_GROUP_STOP_PLAYBACK = 17;

	private static final int MENU_GROUP_STOP_AND_DELETE_FROM_CACHE = 18;

	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * The same values are used as permission request codes and as pendingRequestCode, which lets
	 * onRequestPermissionsResult map a code back to a ringtone type.
	 */
	private static final int REQUEST_RINGTONE = 1;

	private static final int REQUEST_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Kept apart from the values 1 to 3 so the settings screen's result cannot be mistaken for a
	 * permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys for onSaveInstanceState and onCreate; both sides must use the same key.
	 */
	private static final String KEY_TRACK_INFO_BAD_HTML = "LastBad7Html";

	private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String KEY_START_REFRESH_WHEN_READY = "StartProgressWhenActionReady";

	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Preference keys under which setPlaylistMode and setRepeatMode store the enum names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String REPEAT_MODE = "REPEAT_MODE";

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * File name passed to the manager on every load, save and expansion, and to the reload intent
	 * inside the play-after-download intent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio77454_playlist.json";

	/**
	 * Path given to every PlaylistExpander built here.
	 */
	private static final String PLAYLIST_FILE_PATH = "Radio77454/radio_playlist_406541_432666_77454";

	/**
	 * Null while the menu has no refresh item; the spinner methods check for that.
	 */
	private android.view.MenuItem refreshMenuItem;

	/**
	 * True when the spinner was asked for before the refresh item existed; onCreateOptionsMenu
	 * starts it once the menu is built.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist is built in the background by the manager and not from the arrays at
	 * once.
	 */
	private boolean playlistExpandable;

	private View trackInfoView;

	/**
	 * True while the info dialog should be visible; saved so the dialog can come back after
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_HAVE_TITLE = 2;

	private static final int DIALOG_GET_TRACK_HAVE_TITLE = 3;

	/**
	 * Vertical scroll offset of the info dialog's text, saved and restored across recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; non-null from the menu tap until showTrackInfo or a
	 * cancel clears it.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info task, kept so it can be cancelled from the dialog, from onDestroy, or when
	 * a new one starts.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's uri in hasNewHtml; volatile means a write from another thread
	 * is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * 60 × 60 × 24 × 1000 is 86,400,000 ms, one day; the product is computed as an int but is well
	 * under its limit.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	private boolean retainingConfig;

	private PendingLoader pendingPlaylistLoad;

	private static boolean enabled = true;

	private boolean alarmSoundEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean ringtoneEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean audioServiceBinding = false;

	/**
	 * The ringtone type code and row waiting for a permission; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingRequestValue = -1;

	private int displayRotation = -1;

	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Track to start automatically, from the AutoPlayTrack extra; -1 means none, and it takes
	 * precedence over pendingAutoPlay.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created when the activity is constructed, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Set only by this class's cache sync; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private SeekBar seekBar;

	/**
	 * A single Toast reused by showToast, so a quick run of toggles changes its text instead of
	 * stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Set from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;

	private boolean audioServiceBound = false;

	/**
	 * Connection for the playback service; it decides whether the service keeps its own playlist
	 * or takes this activity's one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is running in our own process, so the binder gives us the service object.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The bound flag is set here, while audioServiceBinding stays as it is until onStop.
			audioServiceBound = true;

			// The service is ready: update the UI.
			updatePlaybackUi();
			// A service found paused on this activity's list makes the time start blinking at
			// once.
			if (audioService != null && isPlayingOurPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (statusBlinker != null)
				{
					statusBlinker.start();
				}
			}

			// If we've loaded the playlist, give the service our copy.
			if (playlist != null && audioService != null)
			{
				// Reconciles the two lists: a non-empty service list that isSameAs ours replaces
				// our copy, so the service's current index and state are kept; a non-empty but
				// different list is left alone; an empty or missing one takes ours.
				Playlist existingPlaylist = audioService.getPlaylist();

				// For example, a service still holding 12 tracks from this station keeps its own
				// object, and the adapter is pointed at it.
				if (existingPlaylist != null && existingPlaylist.size() != 0)
				{
					// A different non-empty list in the service is not replaced here, so the other
					// playback continues.
					if (playlist.isSameAs(existingPlaylist))
					{
						// The loaded playlist is ours: use the service's copy.
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update the current playlist for our adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				else
				{
					// Nobody else has a playlist: attach ours to the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track request wins; the return skips the pendingAutoPlay check,
				// which has already been cleared.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				// Without an explicit track, a pending auto-play starts track 0.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been unexpectedly lost.
			audioServiceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * Connection for the cache service; on connect it selects the cache file and preloads this
	 * station's cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is running in our own process, so the binder gives us the service object.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// The current file is set before the preload starts.
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Preload the cache.
			audioCacheService.preload("Radio77454_cache.dat");
		}

		// A lost connection also drops any pending playlist load.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been unexpectedly lost.
			cacheServiceBound = false;

			// Clear pending items.
			pendingPlaylistLoad = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Applies playback broadcasts to the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts about another list are ignored, so a second screen's playback does not
			// change these controls.
			String action = intent.getAction();

			// Return if this is not a state change for our playlist.
			if (!isPlayingOurPlaylist())
			{
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new play state.
				String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the extra to hold an exact PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the pause button, stops the blinking, and resets the seek
					// bar and time to 0:00 for the new track.
					case Preparing:
					{
						// Get the current track title.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Enable "playing" state indicator.
						updatePlayPauseVisibility(true);

						// Stop blinking the current time.
						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset seek bars and position.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}

					// Stopped resets progress and the buttons and blanks the title, unless the
					// title already shows the no_track text, which is left in place.
					case Stopped:
					{
						// Reset seek bar and position.
						if (seekBar == null)
						{
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before being reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Disable "playing" state indicator.
						updatePlayPauseVisibility(false);

						// Stop blinking the current time.
						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset stored current track title.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;
					}

					// Playing goes through updatePlaybackUi, which also starts the one-second
					// progress updates.
					case Playing:
					{
						// Mark ourselves as playing.
						updatePlaybackUi();

						// Enable "playing" state indicator.
						updatePlayPauseVisibility(true);

						// Stop blinking the current time.
						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused shows the play button and makes the time blink to show that playback
					// is held.
					case Paused:
					{
						// Disable "playing" state indicator.
						updatePlayPauseVisibility(false);

						// Blink the current time.
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}

						break;
					}

					default:
						break;
				}

				// Update the adapter so the current item is rendered properly.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list redraws after every state change so the current row's indicator matches
				// the new state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The time label is updated even when there is no seek bar.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while stopped, a real title that
				// is showing is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title slot; a missing message leaves the title
				// as it was.
				String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; both branches leave the screen
	 * unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible; BlinkController decides when
	 * ticks run.
	 */
	private BlinkController statusBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Turn the current time view off/on.
			if (currentTimeView != null)
			{
				// blinkVisible flips only while the view exists, so the blinking always resumes
				// from a known phase.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label and reschedules itself every 1000 ms while the service
	 * is playing; it stops rescheduling once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Only do this if we're still playing.
					if (audioService.isPlaying())
					{
						// The updater posts to whichever view it updated: the seek bar when
						// present, the time label otherwise.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTime("0:00");
					}

					// Only do this if we're still playing.
					if (audioService.isPlaying())
					{
						// updatePlaybackUi removes any callbacks on this view before posting, so a
						// chain posted here is not doubled by a later call.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Gives a newly loaded or expanded playlist to the service while keeping the service's current
	 * track selected in it. Callers assign playlist first, so playlist and newPlaylist are the
	 * same object here.
	 */
	private void attachServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare runs before the lists are compared.
				Playlist.prepare();
				// When the service list already matches, the new list is attached without changing
				// its index.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing a different list is left untouched, and the method returns
					// without attaching anything.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Keep the service's current track selected in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is still the service's
					// current item; otherwise the item is searched for in the new list.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// The search tries the item itself first and then its uri; for example
							// an item that moved from row 3 to row 5 is found at 5.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								// Used when the item object differs but its uri is the same.
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// If nothing was found (-1), the new list keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the new list, which saveListState
				// later writes out by name.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no list at all, in which case no index is carried
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * cache path on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Saves the scroll position and the playlist's state and current track in this activity's
	 * private preferences; restoreListScroll reads listIndex back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Save the current scroll position.
			int topIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so position 0 is
			// saved instead.
			if (topIndex == -1)
			{
				topIndex = 0;
			}

			// Write out the index of the item visible at the top of the list.
			SharedPreferences prefs =
					getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// The player state and current track are written only when a playlist exists,
					// while the scroll index is always written.
					editor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// moves on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist no older than the given age; the result comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadPlaylistIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.LOAD", null, this,
				Radio77454_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager; the PLAYLIST_EXPANDED
	 * broadcast delivers it and stops the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandListIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77454_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FILE_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// A template playlist with path, modes and owner but no tracks is handed over through the
		// manager's static current playlist before the intent is sent, so the manager can fill it
		// in.
		Radio77454_PlaylistManager.setCurrentPlaylist(expander.build());

		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77454_track_files);

		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77454_track_titles);

		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77454_track_descriptions);

		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77454_track_types);

		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist itself.
		expandListIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandListIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
		// onStop.
		startRefreshSpinner();
	}

	/**
	 * Passes the playlist to the manager through its static current playlist, then asks for it to
	 * be written to PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent(
				"com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.SAVE", null, this,
				Radio77454_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The handoff must happen before startService, because the intent carries only the file
		// name.
		Radio77454_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * For example, called from onCreate before the menu exists, refreshMenuItem is null, so
	 * startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Without the menu item, start the spinner once the menu is created.
		startProgressWhenReady = (refreshMenuItem == null);
	}

	/**
	 * Clears the deferred request as well, so a menu built later does not start a spinner that is
	 * no longer wanted.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this activity's list,
	 * play in every other case.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// Show/hide the play and pause buttons as appropriate.
		isPlaying = isPlaying && isPlayingOurPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service plays this activity's list; otherwise the title, time and
	 * buttons keep their current values.
	 */
	private void updatePlaybackUi()
	{
		// If audio service is present, and it plays our playlist, then update the
		// playback state and the current track.
		if (audioService != null && isPlayingOurPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is refreshed only when the view reference was dropped, as after onStop
				// or playTrack.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1)
				{
					setCurrentTime(TimeFormatter.format(currentTime));
				}
				else
				{
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps repeated calls from starting parallel one-second
					// chains.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			// Show/hide the play and pause buttons as appropriate.
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Applies the shuffle mode to both the local and the service playlist and stores it, so the
	 * next built playlist picks it up through getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist playerPlaylist = null;
		if (audioService != null)
		{
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored, so renaming a ShuffleMode constant would break reading
				// older preferences.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its setRepeatMode method
	 * and not by setting a field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Checks in order, each failure ending with a toast: external storage mounted, playlist
	 * present, row valid, not a live stream, and a phone present for ringtones only. The actual
	 * work runs in SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Before we get started, make sure external storage is mounted.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Make sure we have a playlist.
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure the selected item is there.
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		// isValidIndex is checked before getItem, so an out-of-range row gives the
		// could-not-get-item toast.
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Don't set live streams as the ringtone.
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(
					this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Don't set ringtones when there is no phone.
		if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			// Only the ringtone type needs telephony; notification and alarm sounds are still set
			// without a phone.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Set the ringtone in a separate service.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The folder is sent along with the item so the service can resolve asset paths the same
		// way onPrepareDialog does.
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Selects the row, then plays it through the service; with no matching adapter row, or no
	 * service, only the selection changes.
	 */
	private void playTrack(int trackId)
	{
		// Select the track.
		if (playlist != null)
		{
			// The selection is set even when playback cannot start.
			playlist.setCurrentIndex(trackId);
		}

		// Get the track from the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// The item comes from the adapter, which holds the same playlist after updateList.
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackId) : null;

		// Only start the track if we found an audio item.
		if (track != null)
		{
			if (audioService != null)
			{
				// Set the playlist.
				audioService.setPlaylist(playlist);

				// Set the player type.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Start playback.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackId);
				startService(intent);

				// Look up the track title view again.
				trackTitleView = null;

				// Bind the service if we aren't bound yet; otherwise update the UI now.
				if (!audioServiceBound)
				{
					// If the service is not bound yet, the play intent is also used to bind, and
					// the connection callback refreshes the controls.
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Builds TITLE (ALBUM, ARTIST, YEAR) from whichever parts are non-empty; for example title
	 * Song, no album, artist Band, year 1995 gives Song (Band, 1995). Remote items get a space and
	 * their uri appended.
	 */
	private String buildTitle(AudioItem audioItem)
	{
		String metadataString = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// Get the portions of the title.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// Determine which title portions we have.
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Build the metadata: TITLE (ALBUM, ARTIST, YEAR).
				if (haveAlbum || haveArtist || haveYear)
				{
					// The parenthesis is opened only when at least one part exists, so a title
					// alone is returned without brackets.
					metadataString = title + " (";
					if (haveAlbum)
					{
						metadataString += album;
						if (haveArtist)
						{
							metadataString += ", " + artist;
						}
						if (haveYear)
						{
							metadataString += ", " + year;
						}
					}
					else if (haveArtist)
					{
						metadataString += artist;
						if (haveYear)
						{
							metadataString += ", " + year;
						}
					}
					else if (haveYear)
					{
						metadataString += year;
					}
					metadataString += ")";
				}
				else
				{
					metadataString = title;
				}
				// The uri is appended only to items with a title; untitled items use the uri alone
				// in the branch below.
				if (audioItem.isRemote())
				{
					if (metadataString.length() > 0)
					{
						metadataString += " ";
					}
					metadataString += audioItem.uri;
				}
			}
			else
			{
				// Use the file name only.
				String assetFileName = audioItem.uri;
				// An item with no title and an empty uri leaves the text empty.
				if (assetFileName != null && assetFileName.length() > 0)
				{
					metadataString = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the metadata is
		// empty.
		return getString(R.string.listening_to, metadataString);
	}

	/**
	 * Stores the request, then explains and offers the system write-settings screen;
	 * onActivityResult continues the request if the permission is granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneTypeCode, int selectedPosition)
	{
		// Get the users permission first, and perform the original action on success.
		pendingRequestCode = ringtoneTypeCode;
		pendingRequestValue = selectedPosition;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the "permit writing settings" screen.
							// The actual request is performed in onActivityResult().
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this package, and its result
							// returns under REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Do nothing: clear the pending request values.
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						}

						default:
						{
							// Clear the pending request values.
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Clear the pending request values.
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			}
		);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is true;
	 * from M on the system is asked.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						Settings.System.canWrite(this));
	}

	/**
	 * Stores the request, then either asks for storage permission (with or without an explanation)
	 * or, if it is already granted, sets the sound at once.
	 */
	private void requestStoragePermissionAndSet(int ringtoneTypeCode, int selectedPosition)
	{
		// Get the users permission first, and perform the original action on success.
		pendingRequestCode = ringtoneTypeCode;
		pendingRequestValue = selectedPosition;

		// Check whether we may write to external storage.
		int writeStoragePermission =
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// The permission request uses pendingRequestCode as its request code, which
		// onRequestPermissionsResult maps back to a ringtone type.
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// Check to see if we need to explain this to the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio77454.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The code is read when OK is tapped, so a cancel in
										// between would send -1.
										ActivityCompat.requestPermissions(
											Radio77454.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										// Do nothing: clear the pending request values.
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
									}

									default:
									{
										// Clear the pending request values.
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
									}
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear the pending request values.
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						}
					);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingRequestCode);
			}
		}
		else
		{
			// Yes: Perform the original action.
			switch (pendingRequestCode)
			{
				// Only the three REQUEST values start an action; any other code just clears the
				// pending pair below.
				case REQUEST_RINGTONE:
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND:
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND:
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Clear the pending request values.
			pendingRequestCode = -1;
			// The pair is cleared once the action has been handed to setAsRingtone.
			pendingRequestValue = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted()
	{
		boolean isExternalStorageAvailable;
		String state = Environment.getExternalStorageState();
		isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		return isExternalStorageAvailable;
	}

	/**
	 * A null TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager tm =
			(TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		boolean ret = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return ret;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// The Toast is created once with empty text and then reused for every message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before it exists, or after onStop drops it,
	 * still find it.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text survives recreation even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title)
	{
		// Store the new title.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * A color of -1 means the toolbar theme's text color is used, or primaryColor is left as it
	 * was when the theme attribute does not resolve.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			// No color given: take it from the toolbar theme.
			int toolbarStyle = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			// A resource id of 0 means the theme does not define the toolbar attribute.
			if (toolbarStyle != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor starts as the primary color and is replaced by the theme's accent only
		// when the toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarStyle = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into it, restores the scroll
	 * position, and then uses up any auto-play request.
	 */
	private void updateList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// First update the adapter.  If it's null, create it.
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as the adapter's three listeners, so row clicks and context
			// menus come back here.
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				playlist, R.layout.audio_list_row_radio77454));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position.
		restoreListScroll();

		// Auto-play starts only when the service is stopped, or paused on another list; playback
		// already running on this list is not restarted.
		boolean ownPlaylist = false;

		// Start playing if an auto-play was requested.
		if (playlist != null && audioService != null)
		{
			// For example, with autoPlayTrack 2 and a stopped service, track 2 plays and the
			// request is cleared.
			if (autoPlayTrack >= 0)
			{
				ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A paused service counts as free only if it is paused on another list.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !ownPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The request is cleared even when playback did not start, so it is tried only
				// once.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !ownPlaylist))
				{
					playTrack(0);
				}
			}

			// We've used up any auto-play request.
			pendingAutoPlay = false;
		}
	}

	/**
	 * Builds the intent the cache service fires when a download finishes, so AudioService can play
	 * the row even if this activity is gone.
	 */
	private PendingIntent
	getPlayAfterDownloadIntent(int requestCode, int position, String title, Playlist playlist)
	{
		PendingIntent pendingIntent = null;

		// Create the intent.
		Intent playIntent =
				new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

		// Add extra information so the service can load the playlist when the intent fires.
		if (playlist != null)
		{
			String playlistId = playlist.id;
			playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistId);
		}
		// The playlist id and the manager's action prefix let the service find the playlist
		// without this activity.
		playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77454_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
		}

		// A nested pending intent tells the service how to reload the saved playlist; it gets its
		// own IdGenerator code so it does not replace another one.
		Intent playlistLoadIntent = Radio77454_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		PendingIntent playlistPendingIntent =
				PendingIntent.getService(this,
						IdGenerator.nextId(), playlistLoadIntent, 0);
		playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
				playlistPendingIntent);

		// Now create the PendingIntent; the request code keeps intents for
		// separate audio items apart.
		pendingIntent = PendingIntent
				.getService(this, requestCode, playIntent, 0);

		// The returned intent uses the caller's requestCode, so each download gets its own
		// PendingIntent.
		return pendingIntent;
	}

	/**
	 * Reads the listIndex written by saveListState, defaulting to the top row.
	 */
	private void restoreListScroll()
	{
		// Restore the previous scroll position.

		SharedPreferences prefs =
				getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; null gives false.
	 */
	private boolean hasNewHtml(String html)
	{
		boolean rc = false;
		if (html != null && !html.equals(lastBadHtml))
		{
			rc = true;
		}

		return rc;
	}

	/**
	 * Clears the task and pending item at once, then on the UI thread replaces the progress dialog
	 * with the info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Clear the current task.
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show the track title and the stream metadata.
		if (handler != null)
		{
			// The UI work is posted to the handler, so this method can be called from a task
			// callback.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Get rid of the progress dialog.
					removeDialog(DIALOG_GET_TRACK_HAVE_TITLE);

					// Set the dialog title and content.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						// TrackInfo2.empty() is compared by identity. In that case only the item's
						// own title and description are shown.
						trackInfoTitle = audioItem.title;
						// TrackInfo2.empty() also yields an empty stream-status section, which
						// onPrepareDialog then hides.
						trackInfoShoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");

						trackInfoTitle = audioItem.title;
						// A non-empty song title goes below the item's title after two line
						// separators.
						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle += newLine + newLine + trackInfo.getSongTitle();
						}

						// Builds the status section as online or offline (status not 0 means
						// online), current and unique listeners, peak, maximum and bitrate, one
						// per line with no trailing separator after the bitrate.
						String trackStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine;
						String currentListenerCount = getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
						String peakListenerCount = getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + newLine;
						String maxListenerCount = getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners) + newLine;
						String bitRate = getString(R.string.metadata_bitrate,
								trackInfo.bitrate);

						trackInfoShoutcast =
								trackStatus +
										currentListenerCount +
										peakListenerCount +
										maxListenerCount +
										bitRate;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are always emptied here, so only title, stream status
					// and description can appear.
					trackInfoDescription = audioItem.description;

					// Scroll to the top.
					trackInfoScrollY = 0;

					// Show the dialog.
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog, because onPrepareDialog skips
					// filling the view while it is false.
					showDialog(DIALOG_TRACK_HAVE_TITLE);

					// The boolean from hasNewHtml is not used here.
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Static entry points that take the activity explicitly, giving access to showTrackInfo and
	 * the info-task fields from code outside the instance.
	 */
	static void showLiveTrackInfo(Radio77454 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77454 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77454 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77454 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Named preferences file, separate from the activity preferences used by saveListState.
	 */
	private SharedPreferences getAudioPreferences()
	{
		// Return the audio preferences.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The gate used by the receivers and the controls; false while the service is unbound, the
	 * playlist is null, or the lists differ.
	 */
	private boolean isPlayingOurPlaylist()
	{
		// Returns true if the service is playing our playlist.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}

		return typeName;
	}

	/**
	 * Returns radio_event.
	 */
	private static String eventName()
	{
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Takes playlists produced by the manager, keeping the current repeat and shuffle modes, and
	 * passes them to the list and to the service.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the service gets the new list
				// only if it has none or is already on this station's list.
				boolean performAutoplay = false;

				// See if the service should get the new playlist.
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist))
					{
						performAutoplay = true;
					}
				}

				// Use the loaded playlist.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				// A loaded playlist keeps the current repeat mode and takes the shuffle mode from
				// getPlaylistMode, whatever it held when saved.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The repeat and shuffle modes were read from the old playlist just above, so they
				// carry over to the loaded copy.
				Playlist copyPlaylist = Radio77454_PlaylistManager.getCurrentPlaylist();
				if (copyPlaylist != null)
				{
					// The manager's static copy becomes this activity's playlist.
					playlist = copyPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachServicePlaylist keeps the playing track selected before the list and
					// the service see the new object.
					attachServicePlaylist(playlist);

					// Update our listview with the new data.
					updateList();

					// Now save the playlist.
					savePlaylist();

					// Attaching again only when the service was free or already on this list keeps
					// another screen's playback from being taken over.
					if (performAutoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the playback UI.
					updatePlaybackUi();
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Start blinking the current time.
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Something is wrong with the playlist.  Get a new one.
				expandPlaylist();
			}
			else if ("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as the loaded case, but without saving, since the expand request asked
				// the manager to save afterwards.
				boolean performAutoplay = false;

				// See if the service should get the new playlist.
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist))
					{
						performAutoplay = true;
					}
				}

				// Use the expanded playlist.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist copyPlaylist = Radio77454_PlaylistManager.getCurrentPlaylist();
				if (copyPlaylist != null)
				{
					// The repeat and shuffle modes captured from the old playlist are applied to
					// the expanded copy.
					playlist = copyPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachServicePlaylist(playlist);

					// Update our listview with the new data.
					updateList();

					if (performAutoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// We've finished refreshing the playlist.
				stopRefreshSpinner();
			}
			else if ("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// First see what error we have.
				PlaylistStatus status = null;
				// Only an expansion error is handled, and only by stopping the spinner.
				String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Enum.valueOf needs the extra to hold an exact PlaylistStatus name.
					status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// We've finished the refresh attempt, albeit unsuccessfully.
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings each cache entry in line with the files on disk and with playback, in the background,
	 * then redraws the list if anything changed. It reads the activity through its activity field,
	 * which must be set before it runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Outer activity whose playlist, services and list are read; must not be null when the
		 * task runs.
		 */
		Radio77454 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Returns a Boolean that tells onPostExecute whether to redraw; both loops check
		 * isCancelled before each row.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updateList = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Start with current connectivity information.
				boolean networkIsAvailable = NetworkState.isConnected();
				// Downloads that are QUEUED start only when NetworkState allows downloading.
				boolean wifiIsAvailable = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// Get the current track.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in for the current track,
					// so no row counts as current.
					AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Make sure all the cache entries are valid.
					int count = activity.playlist.size();
					// Each row is checked in three steps: file validity, queued downloads or stale
					// play states, and the current row's play state.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Get the next item.
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						String fileName = audioItem.uri;

						// Also check to see if this item is the current track.
						boolean isCurrentItem = audioItem.isSameAs(currentTrack);

						// Rows with no cache entry skip the first two steps.
						if (activity.audioCacheService.hasItem(fileName))
						{
							// We have a cache entry. See if we still have the file.
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

							// A cached entry stays on only while NetworkState reports a connection
							// and the file exists; otherwise its flag is turned off.
							if (cacheItem.cached)
							{
								if (!(networkIsAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									// The file is gone: turn the item "off".
									activity.audioCacheService.setItemFlag(fileName, false);
									updateList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry that is not flagged is turned on when its
								// file is found, and reset to NONE otherwise.
								if (networkIsAvailable && activity.isCachedFilePresent(cacheItem.fileName))
								{
									// The item is still valid: turn it "on".
									activity.audioCacheService.setItemFlag(fileName, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}

								updateList = true;
							}

							// The status is the one read before the flag changes above.
							CacheItem.CacheState status = cacheItem.state;

							// Start queued downloads when on WiFi.
							if (wifiIsAvailable && status == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) && !(isPlaying && isCurrentItem))
							{
								// This item isn't playing any more.
								activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
								// A row still marked PLAYING or STREAMING that is no longer
								// current is set to STOPPED.
								updateList = true;
							}
						}

						// Mark the current item as the one we're playing.
						if (isPlaying && isCurrentItem)
						{
							// Set the status to STREAMING/PLAYING/PAUSED.
							if (activity.audioService.isPlaying())
							{
								// The current row is marked STREAMING or PLAYING by the service's
								// streaming flag, or PAUSED.
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
							}
							else
							{
								// A current row that is neither playing nor paused is skipped, so
								// it does not trigger a redraw.
								continue;
							}
							updateList = true;
						}
					}
				}
				else
				{
					// Make sure all the cache entries are valid.
					int count = activity.playlist.size();
					// Without a bound playback service only the file checks run; play states are
					// left alone.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						String fileName = audioItem.uri;
						if (activity.audioCacheService.hasItem(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
							// A flagged entry whose file is still present is skipped without
							// marking a change.
							if (cacheItem.cached)
							{
								if (networkIsAvailable && activity.isCachedFilePresent(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setItemFlag(fileName, false);
							}
							else
							{
								// Unflagged entries other than DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (networkIsAvailable && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(fileName, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
							}
							updateList = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The boolean is boxed as a Boolean and unboxed in onPostExecute.
			return updateList;
		}

		/**
		 * Runs on the UI thread once the work finishes, and redraws only if the task was not
		 * cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object retVal)
		{
			// The cast matches doInBackground, which always returns a boolean.
			final Boolean updateList = (Boolean) retVal;

			// Update the list if anything changed.
			if (!isCancelled() && updateList && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
