/*
 * Runs a radio station screen that lists tracks in a RecyclerView, drives AudioService through
 * start-service intents, and mirrors the service's state back into the title, timer and play/pause
 * buttons. The playlist comes from one of two places. If the bundled track-array resources mark it
 * as not expandable, it is built from those arrays at once. Otherwise Radio81532_PlaylistManager
 * loads or expands it, and its results arrive as local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the playback service and registers three local receivers; onStop saves an
 * expandable playlist, unbinds and unregisters them, so receivers deliver only between those two
 * calls. Track context menus lead to ringtone, notification and alarm setting (after
 * write-settings and storage permission checks), sharing, cache actions and a track-info dialog
 * filled by background metadata tasks.
 */
package com.zalrabex.music90s.radio;

import android.Manifest.permission;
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
 * Implements the view click listener and PlaylistAdapter's track-click and context-menu callbacks,
 * so the list rows and the control buttons report to this one instance.
 */
public class Radio81532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Group ids for the track context menu. onCreateTrackContextMenu adds items with these values
	 * (written there as the literals 1 to 4), and onContextItemSelected switches on getGroupId().
	 * The first three also serve as runtime-permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	protected static final int CONTEXT_MENU_RINGTONE = 1;
	protected static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_ALARM_SOUND = 3;
	protected static final int CONTEXT_MENU_SHARE = 4;
	protected static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * ringtone, notification or alarm action that was waiting for that permission.
	 */
	protected static final int REQUEST_CREATE_FILE = 50;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; the
	 * progress dialog's id is the one that starts a metadata fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so most methods
     * null-check it: it is absent until the first binding completes.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection; while it is null, cache actions fall back to start-service
     * intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing so
     * onSaveInstanceState can carry it across recreation.
     */
    private String statusText;
    /**
     * List shown in the RecyclerView. When the service already holds the same list,
     * onServiceConnected replaces this with the service's instance, so index changes made by
     * either side are seen by both.
     */
    private Playlist playlist;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are written by showTrackInfo and saved in
	 * onSaveInstanceState so the dialog can be rebuilt with the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state, so after recreation
	 * onCreate treats the info as still pending and loads the playlist with a zero max age.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * -1 means no station chosen; onCreate replaces it with StationNames' default index, which is
	 * used as the fallback share and now-playing text.
	 */
	int stationId = -1;
	/**
	 * URL that isNewUrl reports as not new, so a live-stream info request for it skips the network
	 * fetch; restored from saved state.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * Set when startRefreshing runs before the refresh menu item exists; onCreateOptionsMenu
	 * replays the start once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready; refreshList
	 * and onServiceConnected clear it after use.
	 */
	private boolean playFirstOnConnect;
	/**
	 * The permission flow runs through dialogs and callbacks, so the requested action and row are
	 * parked here; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default ARGB tint for the controls until applyThemeColors replaces it with a theme or
	 * toolbar colour.
	 */
	private int controlColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * bindingService stops onStart from calling bindService a second time while a bind is still in
	 * flight; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	/**
	 * Feature switches for the context menu. With these values only the share entry is added next
	 * to track info, and onContextItemSelected ignores the disabled groups.
	 */
	private boolean ringtonesEnabled = false;
	private boolean notificationsEnabled = false;
	private boolean alarmsEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Toggled by blinkTask on each tick to alternate the timer between visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * even when a background callback posts them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set just before a configuration change in onRetainCustomNonConfigurationInstance and reset
	 * in onPause.
	 */
	private boolean configChanging;

    private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. It is consumed once, by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager localBroadcastManager;
	private PendingLoader pendingCacheConnection;
	private boolean cacheBound;
	private PlaylistCacheTask cacheTask;

	/**
	 * Builds the share text for one track. The title comes first, then whichever of album, artist
	 * and year are non-empty, inside parentheses and joined by ", ". For title "Song", album
	 * "Best", no artist and year "1995" this gives "Song (Best, 1995)". A remote track then gets a
	 * space and its URI added, and a track with no title falls back to the URI alone. A null track
	 * yields the listening_to format with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem track)
    {
    	String trackString = "";
		if (track != null)
		{
	    	String title = track.title;
	    	if (title != null && title.length() > 0)
	    	{
	    		trackString = title;
	    		String album = track.album;
	    		String artist = track.artist;
	    		// The third part is read from the year field, whatever the local variable is
	    		// called.
	    		String shoutcast = track.year;

	    		boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
	    		// If none of the three parts is present, no parentheses are added at all.
	    		if (hasAlbum || hasArtist || hasShoutcast)
	    		{
	    			trackString += " (";
	    			if (hasAlbum)
	    			{
	    				trackString += album;
		    			if (hasArtist)
		    			{
		    				trackString += ", ";
		    				trackString += artist;
		    			}
		    			if (hasShoutcast)
		    			{
		    				trackString += ", ";
		    				trackString += shoutcast;
		    			}
	    			}
	    			else
	    			{
		    			if (hasArtist)
		    			{
		    				trackString += artist;
			    			if (hasShoutcast)
			    			{
			    				trackString += ", ";
			    				trackString += shoutcast;
			    			}
		    			}
	    				else if (hasShoutcast)
		    			{
		    				trackString += shoutcast;
		    			}
					}
					trackString += ")";
	    		}

	    		// Only titled tracks get the URI added here, because untitled tracks already show
	    		// the URI as their whole name in the else branch.
	    		if (track.isRemote())
	    		{
	    			if (trackString.length() > 0)
	    			{
	    				trackString += " ";
	    			}
	    			trackString += track.uri;
	    		}
	    	}
	    	else
	    	{
		    	String filename = track.uri;
		    	if (filename != null && filename.length() > 0)
		    	{
		    		// if there are no tags, we still want to show the url as a 'minimum' track name
		    		trackString = track.uri;
		    	}
	    	}
		}

    	return getString(R.string.listening_to, trackString);
    }

    /**
     * Sets a sound once WRITE_EXTERNAL_STORAGE is granted. The request code and row are parked
     * first because both permission routes finish later, in onRequestPermissionsResult under the
     * same request code. When the permission is already held, the sound type is chosen at once and
     * the pending pair is cleared. Codes other than the three sound constants do nothing.
     */
    private void setRingtoneOrSound(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
						    			// Reads the parked code when the button is pressed rather
						    			// than the parameter, so the request matches what
						    			// onRequestPermissionsResult will switch on.
						    			ActivityCompat.requestPermissions(Radio81532.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									// OK and Cancel share this listener, so any button other than
									// the positive one drops the pending action.
									default:
					    				pendingRequestCode = -1;
					    				pendingTrackIndex = -1;
										break;
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
				    			pendingRequestCode = -1;
				    			pendingTrackIndex = -1;
							}
						}
					);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// permission has been granted, continue as usual
			switch (requestCode)
			{
				case CONTEXT_MENU_RINGTONE:
					setRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
    		pendingRequestCode = -1;
    		pendingTrackIndex = -1;
		}
	}

    /**
     * Explains why write-settings access is needed, then on OK opens the system screen for this
     * package. Returning from that screen lands in onActivityResult with REQUEST_CREATE_FILE,
     * which checks canWriteSettings again and resumes the parked action. Cancelling the dialog or
     * declining clears the parked pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
								startActivityForResult(intent, REQUEST_CREATE_FILE);
								break;
							}

							default:
			    				pendingRequestCode = -1;
			    				pendingTrackIndex = -1;
								break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
		    			pendingRequestCode = -1;
		    			pendingTrackIndex = -1;
					}
				}
			);
	}

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than
     * maxAgeMilliSecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.action.LOAD", null, this, Radio81532_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81532_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
    }

    /**
     * Called when a metadata fetch finishes. The task and pending track are cleared first so a
     * later cancel or recreation does not act on a finished fetch. The dialog work is posted to
     * the UI-thread handler because callers may be background callbacks. The progress dialog is
     * removed, the title and the listener/bitrate summary are stored, and artist, album and year
     * are blanked so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo)
	{
		currentTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						String trackInfoString = "";
						// Compared by reference: only null or the instance returned by
						// TrackInfo2.empty() counts as no info.
						if (trackInfo == null || trackInfo == TrackInfo2.empty())
						{
							trackInfoTitle = track.title;
				    	}
						else
						{
							String newLine = System.getProperty("line.separator");
							if (trackInfo.getSongTitle().length() > 0)
							{
								// With title "Station" and song title "Tune", trackInfoTitle
								// becomes "Station", two line separators, then "Tune".
								trackInfoTitle = track.title + newLine + newLine + trackInfo.getSongTitle();
							}
							else
							{
								trackInfoTitle = track.title;
							}
							// A non-zero status picks the online label; the four counts and the
							// bitrate follow, each on its own line.
							trackInfoString = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
									+ newLine
									+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
									+ newLine
									+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
									+ newLine
									+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
									+ newLine
									+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}

						trackInfoShoutcast = trackInfoString;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
                    	isNewUrl(track.uri);
					}
				});
		}
	}

	/**
	 * Refreshes the seek bar and timer from the service position, then reschedules itself one
	 * second later only while the service is still playing. Pausing or stopping therefore ends the
	 * loop without an explicit cancel. A position of -1 shows "0:00". updateNowPlaying removes
	 * pending callbacks before posting, so only one loop runs at a time.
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
	    			if (audioService.isPlaying())
	    			{
						seekBar.postDelayed(this, 1000);
	    			}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

    /**
     * Validates before handing the work to SetRingtoneService, in this order: storage mounted,
     * playlist present, row index valid, track not a live stream, and a phone radio present when
     * the type is ringtone. Each failure shows a long toast and returns. The service receives the
     * track, the playlist folder and the type, and reports through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneType(int trackIndex, int ringtoneType)
	{
		boolean isExternalStorageMounted = isExternalStorageMounted();
		if (!isExternalStorageMounted)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

    	AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (track == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (track.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Do this in a service so we don't need to show a progress dialog
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

    /**
     * Looks the time view up lazily, so calls made before the controls are inflated, or after
     * onStop, do nothing instead of failing.
     */
    private void setTimeText(String text)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
    }

    /**
     * Static accessors that let other classes in this package act on a given instance's track-info
     * state: show the result, drop the running task, drop the pending track or reset the dialog
     * scroll.
     */
    static void showLiveTrackInfo(Radio81532 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81532 radio) {
        radio.currentTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81532 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio81532 radio) {
        radio.trackInfoScrollY = 0;
    }

 	/**
 	 * Maps the three sound types to their user-facing labels for the failure toasts. TYPE_ALL and
 	 * any unknown value throw IllegalArgumentException, so callers must pass one of the three
 	 * handled types.
 	 */
 	private String ringtoneTypeName(int ringtoneType)
    {
    	int resId = 0;
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_ALL:
    		default:
    			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));

    		case RingtoneManager.TYPE_ALARM:
    			resId = R.string.alarm_sound;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			resId = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_RINGTONE:
    			resId = R.string.ringtone;
    			break;
    	}

    	return getString(resId);
    }

    /**
     * Returns "radio_event", the lower-cased class label plus "_event".
     */
    private static String getEventName()
	{
		String className = "Radio";
		return className.toLowerCase() + "_event";
	}

    /**
     * Starts a full rebuild of the playlist. An expander with this screen's path, the current
     * shuffle mode and repeat off is published as the manager's current playlist. The EXPAND
     * intent then carries the four track-array resource ids and the save file name, with
     * SAVE_AFTER_EXPANDING set so the manager writes the result itself. The refresh indicator runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81532_PlaylistManager.class);

    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.path = "Radio81532/radio_playlist_406541_432666_81532";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.ownerClassName = getClass().getName();
	    Radio81532_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81532_track_files);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81532_track_titles);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81532_track_descriptions);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81532_track_types);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81532_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshing();
	}

    /**
     * Attaches the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. Playback starts only when both the playlist and the service exist. The
     * row chosen is autoPlayTrack if one is set, else row 0 when playFirstOnConnect is set. For
     * example, with autoPlayTrack 2 and a stopped service, row 2 plays. If the service is paused
     * on this same list, nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81532));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean playingThisList = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (!playFirstOnConnect)
		{
			// Neither an autoplay row nor a first-track request: leave playback alone and keep
			// playFirstOnConnect as it is.
			return;
		}
		else
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean playingThisList = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
			{
				playTrack(0);
			}
		}

		playFirstOnConnect = false;
	}

    /**
     * App-wide preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode from the first source available: the shown playlist, then the
	 * service, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode savedMode = null;
		if (savedMode == null)
		{
    		if (playlist != null)
    		{
	    		savedMode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
				savedMode = audioService.getShuffleMode();
			}
    		else
    		{
    			savedMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
		}

		return savedMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null)
		{
			int listIndex = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    /**
     * True only when the service is bound, a playlist is shown and the service's list is the same
     * list; most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist()
	{
		boolean thisOne = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return thisOne;
	}

	/**
	 * Builds the toolbar share text. If the service is active, its now-playing text is used unless
	 * empty or equal to the no_track label, and a remote current item's URI is added after a
	 * space. Otherwise the playlist's current item goes through the per-track builder. Any empty
	 * result falls back to the station name.
	 */
	private String buildNowPlayingText()
    {
    	String text = "";
    	if (audioService != null && audioService.isActive())
    	{
	    	String title = audioService.getNowPlayingText();
	    	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
	    	{
	    		text = getString(R.string.listening_to, title);
	    	}
	    	AudioItem track = audioService.getCurrentItem();
	    	if (track != null && track.isRemote())
	    	{
	    		if (text.length() > 0)
	    		{
	    			text += " ";
	    		}
	    		text += track.uri;
	    	}
    	}
    	else if (playlist != null && playlist.getCurrentIndex() != -1)
    	{
			text = buildNowPlayingText(playlist.getCurrentItem());
    	}
    	if (text.length() == 0)
    	{
    		text = getString(R.string.listening_to, StationNames.getName(this, stationId));
    	}

    	return text;
    }

    /**
     * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

    /**
     * Only a reported PHONE_TYPE_NONE means no radio; a missing TelephonyManager is counted as
     * having one.
     */
    private boolean hasPhoneRadio()
	{
		boolean hasPhoneRadio = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhoneRadio = true;
		}

		return hasPhoneRadio;
	}

	private static boolean isExternalStorageMounted()
    {
        // Determines whether the external storage device is mounted.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * OK and Cancel share one click listener, and callers tell them apart by the which argument.
     * Back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String explanationText, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog permissionExplanationDialog = new AlertDialog.Builder(this)
			.setMessage(explanationText)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create();
		permissionExplanationDialog.show();
    }

	/**
	 * Expands the refresh item's action view as a progress indicator. If the options menu has not
	 * been created yet, progressPending is set instead and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshing()
	{
		boolean postponeStart = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			postponeStart = false;
		}
		progressPending = postponeStart;
	}

    private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Shows pause and hides play only when playing is true and the service is playing this
	 * playlist; otherwise play is shown and pause hidden. Both buttons are looked up lazily.
	 */
	private void updateControlButtons(boolean playing)
	{
		boolean visible = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = ((ImageButton)findViewById(R.id.play));
		}

		if (playButton != null)
		{
			if (visible)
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
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}

		if (pauseButton != null)
		{
			if (visible)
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
	 * Syncs the title, timer, progress loop and buttons with the service, but only when the
	 * service is playing this playlist. An inactive service just resets the timer. While titleView
	 * is null (playTrack and onStop clear it), the now-playing text is reloaded from the service.
	 * progressUpdater is restarted only while playing.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isPlayingThisPlaylist())
		{
			return;
		}

		if (!audioService.isActive())
		{
			setTimeText("0:00");
		}
		else
		{
			if (titleView == null)
			{
				// The activity may come back after being killed while the music keeps playing, so reload the now-playing text.
				setTitleText(audioService.getNowPlayingText());
			}
			// Despite its name, this holds the current playback position, which is formatted as
			// the elapsed time.
			int duration = audioService.getPosition();
			if (duration != -1)
			{
				setTimeText(TimeFormatter.format(duration));
			}
			else
			{
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && currentTimeView != null)
			{
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		updateControlButtons(audioService.isPlaying());
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track selected.
	private void replaceServicePlaylist(Playlist newPlaylist)
	{
		// Unless the service's list matches the activity's playlist field, the service's list must
		// be the same list as newPlaylist; otherwise the method returns without touching the
		// service. On the matching path only the player state is copied before the swap.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is playing. Otherwise that item is searched in the new list, first
					// by item and then by URI. For example, a stale index of -1 with the item
					// found at position 4 makes the new list current at 4.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentlyPlaying = audioService.getCurrentItem();
						if (currentlyPlaying != null)
						{
							trackIndex = newPlaylist.indexOf(currentlyPlaying);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentlyPlaying.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// A failed search leaves -1, which is not a valid index, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Mirrors the check the cache task makes for a downloaded file.
	private boolean isCachedFilePresent(String fileName)
	{
		// False while the cache service is unbound or the name is null or empty; otherwise it
		// checks that the file exists at the path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

    /**
     * Applies the repeat mode to the service and the shown playlist, then stores its enum name
     * under REPEAT_MODE with a synchronous commit. A toast appears only for non-empty text, so the
     * options-menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String resultText)
	{
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null)
		{
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (resultText != null && resultText.length() > 0)
		{
			showToast(resultText);
		}
	}

    /**
     * Sets the shuffle mode on both the shown list and the service's list, which may be the same
     * object, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String resultText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}

		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null)
		{
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (resultText != null && resultText.length() > 0)
		{
			showToast(resultText);
		}
	}

    /**
     * Publishes the shown playlist as the manager's current one and asks the manager to write it
     * to the JSON file; its PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.action.SAVE", null, this, Radio81532_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81532_playlist.json");

		Radio81532_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

    /**
     * A null URL is never new; a non-null URL is new unless it equals lastBadUrl, so while
     * lastBadUrl is null every non-null URL counts as new.
     */
    private boolean isNewUrl(String url)
    {
		if (url != null && !url.equals(lastBadUrl))
		{
			return true;
		}

    	return false;
    }

	/**
	 * Moves the playlist's current index first, so the local list shows the row as current even if
	 * playback cannot start. The track is fetched through the adapter, which requires recyclerView
	 * to exist. The service is given this list and a play intent with the row index. titleView is
	 * cleared so updateNowPlaying reloads the text. If the service is not bound yet, the same
	 * intent is used to bind, and onServiceConnected finishes the update.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (track == null || audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, Radio81532.this, audioService.getClass());
		intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		titleView = null;

		if (!serviceBound)
		{
			bindingService = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateNowPlaying();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives recreation and is
	 * shown again from onCreate.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Reuses one Toast, so quick successive mode changes replace the text on screen instead of
	 * queueing several toasts.
	 */
	private void showToast(String resultText)
	{
		if (resultText != null && resultText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(resultText);
				toast.show();
			}
		}
    }

	/**
	 * When the service connects, it takes the service from the binder, updates the UI and restarts
	 * the blink if the service is paused on this list. The playlists are then reconciled. If the
	 * service holds a non-empty list that is the same as ours, its instance is adopted. If it
	 * holds no list or an empty one, ours is handed over. A non-empty different list is left in
	 * place. Any pending autoplay or first-track request runs last.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{

			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;

				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;

				updateNowPlaying();

				if (audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
					    	if (blinkTask != null)
					    	{
					    		blinkTask.start();
					    	}
						}
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// A service list that is non-empty but different falls through untouched, so
					// the service keeps playing its own list.
					if (serviceList != null && serviceList.size() != 0)
					{
						if (playlist.isSameAs(serviceList))
						{
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					if (autoPlayTrack >= 0)
					{
						// just overwrites service playlist
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					}
					else if (playFirstOnConnect)
					{
						playTrack(0);
						playFirstOnConnect = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps the old reference until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * When connected, it stores the cache service, sets its current file and preloads this
	 * screen's cache file. A disconnect clears the bound flag and any pending loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Radio81532_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				pendingCacheConnection = null;
			}
		};

	/**
	 * Each tick shows or hides the timer according to timeVisible and then flips the flag, so the
	 * timer blinks. It is started when the service pauses on this list and stopped on Preparing,
	 * Stopped and Playing, which also force the timer visible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (timeVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					timeVisible = !timeVisible;
				}
			}
		});

	@Override
	public void onTrackClick(int trackIndex)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String className = "Radio";
		return className;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81532_activity_title);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition)
	{
		if (playlist == null || !playlist.isValidIndex(adapterPosition))
		{
			return;
		}

    	AudioItem item = playlist.getItem(adapterPosition);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtonesEnabled)
		{
			if (hasPhoneRadio())
			{
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationsEnabled)
		{
			menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmsEnabled)
		{
			menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent;
		boolean audioPlaying;
		switch (item.getGroupId())
		{
			default:
				return super.onContextItemSelected(item);

			case CONTEXT_MENU_RINGTONE:
				if (ringtonesEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(CONTEXT_MENU_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationsEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmsEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(CONTEXT_MENU_ALARM_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					// The share text comes from the per-track builder, with the station name as a
					// fallback, and goes out as a plain-text ACTION_SEND.
					String shareText = "";
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							shareText = buildNowPlayingText(track);
							if (shareText.length() == 0)
							{
					    		shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						// Parks the track and shows the progress dialog; onPrepareDialog for that
						// dialog starts the actual fetch.
						pendingTrack = track;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;

			case 11:
				// play to phone and download to cache directory
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					// Only downloadable, non-live tracks qualify; other rows leave the menu
					// without effect.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from matching, and so
						// replacing, one made earlier for another track.
						int requestCode = IdGenerator.nextId();
						Playlist playlistToPlay = playlist;
						String title = track.title;
						Intent autoPlayIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);

						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if (playlistToPlay != null)
						{
							autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistToPlay.id);
						}
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81532_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
						}
						// A PendingIntent that reloads the saved playlist file travels inside the
						// play intent as an extra.
						Intent loadIntent = Radio81532_PlaylistManager.createLoadIntent(this, "Radio81532_playlist.json");
						PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						autoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadAction);

						PendingIntent autoPlayAction = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (autoPlayAction != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the same URI and the autoplay
							// PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true, autoPlayAction);
							}
							else
							{
								Intent remoteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
								remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayAction); // yes, the pending intent

								startService(remoteIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// download to cache directory
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(track.uri);
						}
						else
						{
							Intent remoteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
							remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

							startService(remoteIntent);
						}
					}
				}
				break;

			case 13:
				// cancel a download in progress
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause current file
				if (audioService != null && playlist != null)
				{
					// Acts only when the service is playing this list and the chosen row is its
					// current index.
					audioPlaying = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
					if (audioPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, Radio81532.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// stop current file
				if (audioService != null && playlist != null)
				{
					audioPlaying = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
					if (audioPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, Radio81532.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// delete selected media
				if (audioService != null && playlist != null)
				{
					boolean listChanged = false;
					// A row that is playing is stopped first; its stored size is zeroed only while
					// the cache service is bound. A row that is not playing is changed only when
					// the cache service is bound. The adapter redraws in either case where
					// something changed.
					audioPlaying = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
					if (audioPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();
						listChanged = true;
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						listChanged = true;
					}

					if (listChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete selected cached file
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent remoteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							remoteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);

							startService(remoteIntent);
						}
					}
				}
				break;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The parked action resumes only if write access is now granted and both parked values are
		// set; if access is still missing, they are cleared. The result is forwarded to super in
		// every case.
		if (requestCode == REQUEST_CREATE_FILE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
	    		pendingRequestCode = -1;
	    		pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults array, as when the request is interrupted, counts as a denial. The
		// parked pair is cleared after any result, including codes passed on to super.
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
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
	protected boolean isParentReachable()
	{
    	// Asks the shared helper whether the parent screen is reachable for the "material" style.
    	boolean parentReachable = helper.isReachable(this, "material");

		return parentReachable;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onClick(View v)
	{
		Intent intent;
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

    		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
			switch (repeatMode)
			{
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
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items still fall through to super after applying the mode, and the repeat
        // items need a playlist to act on. The refresh item saves the list position before
        // expanding, so refreshList can scroll back to it when PLAYLIST_EXPANDED arrives.
        switch (item.getItemId())
        {
			default:
				return super.onOptionsItemSelected(item);

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					return super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					return super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					return super.onOptionsItemSelected(item);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
			{
				// Unlike the per-row share, this text reflects what the service is actually
				// playing.
				String shareText = buildNowPlayingText();

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio81532.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

        }

        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Pins the share item to the action bar with its icon when shareInMenu is set, or removes
		// it otherwise. The refresh item is kept only when refreshNeeded is set, and a start that
		// was waiting for it is replayed. The refresh reference is nulled when the item is
		// removed, so startRefreshing falls back to setting the pending flag.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu)
		{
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

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshing();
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
    public void onCreate(Bundle savedInstanceState)
    {
    	// Order matters here. The controls stub is inflated before the buttons are looked up, and
    	// the RecyclerView and its layout manager are set up before any playlist work, because
    	// refreshList uses both. The layout must contain R.id.recycler, since it is used without a
    	// null check.
    	boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81532_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (stopButton != null)
        {
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (stationId == -1)
    	{
        	stationId = StationNames.getDefaultIndex(this);
		}

        // Restores the track-info dialog, the status text and the refresh flags. A parcelled
        // pending track marks the info as still pending even when the dialog itself was not
        // showing.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoPending = showingTrackInfo;
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null)
        	{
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
	    	if (statusText != null)
	    	{
	    		setTitleText(statusText);
	    	}
	    	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
		// The autoplay row is read only on a fresh launch, so recreation does not replay a track.
		if (intent != null && savedInstanceState == null)
		{
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
	    // If the manager is idle, an expandable list is loaded from its saved file, with its
	    // result arriving by broadcast, and a non-expandable list is built from the resource
	    // arrays and shown at once. If the manager is already busy, the screen waits for its
	    // broadcasts and shows the refresh indicator only while it is expanding.
	    if (!Radio81532_PlaylistManager.isLoadingOrExpanding(this))
	    {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81532_track_types, R.array.Radio81532_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Normally accepts a saved file up to 86,400,000 ms (one day) old; a max age of 0
				// is passed while track info is showing or pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.path = "Radio81532/radio_playlist_406541_432666_81532";
	        	expander = expander.addTracks(this, R.array.Radio81532_track_files, R.array.Radio81532_track_titles, R.array.Radio81532_track_descriptions, R.array.Radio81532_track_types);
	        	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    	    expander.shuffleMode = getPlaylistMode();
	    	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    	    expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
	    }
	    else
	    {
	    	if (savedInstanceState == null)
	    	{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81532_track_types, R.array.Radio81532_track_files);
	    		refreshNeeded = playlistExpandable;
	    	}

	    	if (Radio81532_PlaylistManager.isExpanding(this))
	    	{
	    		startRefreshing();
	    	}
	    }

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    {
	        displayRotation = display.getRotation();
		}
	    // -1 makes applyThemeColors take the control colour from the toolbar theme.
	    applyThemeColors(-1);
    }

    @Override
  	public void onDelayedAdLoad()
	{
  		super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
   	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		                {
		                    @Override
		                    public void onCancel(DialogInterface dialog)
		                    {
		                        // make sure that an async task stops while waiting for a connection
		                    	if (currentTask != null)
		                    	{
			                    	currentTask.cancel(true);
			                    	currentTask = null;
			                    	pendingTrack = null;
			                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
		                    	}
		                    }
		                });

		        dialog = progressDialog;
				break;

			case TRACK_INFO_DIALOG:
				int viewRes = R.layout.audio_track_info;
				LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(viewRes, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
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

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);

	    switch (id)
	    {
	    	case TRACK_INFO_DIALOG:
	    		if (showingTrackInfo)
	    		{
					if (trackInfoView != null)
					{
						TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	        if (tv != null)
		    	        {
							tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						// artist
						View heading = trackInfoView.findViewById(R.id.artist_heading);
	    	        	View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
		    	        	if (heading != null)
		    	        	{
		    	        		heading.setVisibility(View.VISIBLE);
		    	        	}
		    	        	if (line != null)
		    	        	{
		    	        		line.setVisibility(View.VISIBLE);
		    	        	}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setText(trackInfoArtist);
			    	        	tv.setVisibility(View.VISIBLE);
	    	        		}
						}
						else
						{
	    	        		if (heading != null)
	    	        		{
	    	        			heading.setVisibility(View.GONE);
	    	        		}
	    	        		if (line != null)
	    	        		{
	    	        			line.setVisibility(View.GONE);
	    	        		}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setVisibility(View.GONE);
	    	        		}
						}

	    	        	// album
						heading = trackInfoView.findViewById(R.id.album_heading);
			        	line = trackInfoView.findViewById(R.id.album_line);
	    	        	tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
		    	        	if (tv != null)
		    	        	{
		    	        		tv.setText(trackInfoAlbum);
		    	        		tv.setVisibility(View.VISIBLE);
		    	        	}
						}
						else
						{
				        	if (heading != null)
				        	{
				        		heading.setVisibility(View.GONE);
				        	}
				        	if (line != null)
				        	{
				        		line.setVisibility(View.GONE);
				        	}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setVisibility(View.GONE);
	    	        		}
						}

	    	        	// album year
						heading = trackInfoView.findViewById(R.id.year_heading);
			        	line = trackInfoView.findViewById(R.id.year_line);
	    	        	tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
		    	        	if (tv != null)
		    	        	{
		    	        		tv.setText(trackInfoYear);
		    	        		tv.setVisibility(View.VISIBLE);
		    	        	}
						}
						else
						{
				        	if (heading != null)
				        	{
				        		heading.setVisibility(View.GONE);
				        	}
				        	if (line != null)
				        	{
				        		line.setVisibility(View.GONE);
				        	}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setVisibility(View.GONE);
	    	        		}
						}

	    	        	// shoutcast
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			        	line = trackInfoView.findViewById(R.id.shoutcast_line);
	    	        	tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
		    	        	if (tv != null)
		    	        	{
		    	        		tv.setText(trackInfoShoutcast);
		    	        		tv.setVisibility(View.VISIBLE);
		    	        	}
						}
						else
						{
				        	if (heading != null)
				        	{
				        		heading.setVisibility(View.GONE);
				        	}
				        	if (line != null)
				        	{
				        		line.setVisibility(View.GONE);
				        	}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setVisibility(View.GONE);
	    	        		}
						}

	    	        	// description
						heading = trackInfoView.findViewById(R.id.description_heading);
			        	line = trackInfoView.findViewById(R.id.description_line);
	    	        	tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
		    	        	if (tv != null)
	    	        		{
		    	        		tv.setText(trackInfoDescription);
		    	        		tv.setVisibility(View.VISIBLE);
		    	                // The scroll is restored in a posted runnable, after the new text
		    	                // has been laid out, so the saved offset is not clamped to the old
		    	                // height.
		    	                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    	                if (scrollview != null)
		    	                {
		    	                	final ScrollView scrollView = scrollview;
			    	                scrollview.post(new Runnable()
						    	                {
							    	                @Override
							    	                public void run()
							    	                {
					    	                			scrollView.scrollTo(0, trackInfoScrollY);
							    	                }
							    	            });
		    	                }
	    	        		}
						}
						else
						{
				        	if (heading != null)
				        	{
				        		heading.setVisibility(View.GONE);
				        	}
				        	if (line != null)
				        	{
				        		line.setVisibility(View.GONE);
				        	}
	    	        		if (tv != null)
	    	        		{
	    	        			tv.setVisibility(View.GONE);
	    	        		}
						}
					}
	    		}
	    		break;

	    case TRACK_INFO_PROGRESS_DIALOG:
	            final AudioItem track = pendingTrack;
	            if (track != null)
	            {
		    		// Live streams use StreamInfoTask2 unless the URL equals lastBadUrl, in which
		    		// case no request is made and the info dialog opens at once with empty info.
		    		if (track.type.isLiveStream())
		    		{
		    			if (isNewUrl(track.uri))
		    			{
				    		pendingTrack = track;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio81532$15(this, track));
							currentTask = task;
							task.execute(track.uri);
		    			}
		    			else
		    			{
                            // Passing the shared empty instance makes showTrackInfo show only the
                            // track's title and description.
                            showTrackInfo(track, TrackInfo2.empty());
		    			}
		    		}
		    		else
		    		{
			    		pendingTrack = track;
	    				// Bundled assets are read through an AssetFileDescriptor; any other track
	    				// goes to StreamInfoTask with its URI.
	    				if (track.isAsset())
	    				{
							MetadataLoader task = new MetadataLoader(new Radio81532$16(this, track));
							currentTask = task;
							try
							{
								String url = track.uri;
				    	        String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									// A non-empty playlist folder is prefixed, so folder "music"
									// and URI "a.mp3" open the asset "music/a.mp3".
									url = playlistFolder + "/" + url;
								}
					        	AssetFileDescriptor descriptor = getAssets().openFd(url);
					    		task.execute(descriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// A failed open clears the task and the pending track before the
								// posted callback runs, so nothing is left waiting on a fetch that
								// never started.
								currentTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Radio81532$17(this, track));
								}
							}
	    				}
	    				else
	    				{
							StreamInfoTask task = new StreamInfoTask(new Radio81532$16(this, track));
							currentTask = task;
							task.execute(track.uri);
	    				}
		    		}
	            }
	            else
	            {
 	        		// if we couldn't even get hold of the pending track, close the progress dialog and show a toast
	    			if (handler != null)
    				{
    					handler.post(new Radio81532$18(this));
    				}
	            }
			    break;
	    }
	}

    @Override
    public void onPause()
    {
		super.onPause();
		// Saves the list position here so it is stored before the activity can be stopped or
		// killed.
		saveListState();
		configChanging = false;
    }

	private void saveListState()
	{
		// Stores the first fully visible row, using 0 when no row is fully visible, along with the
		// playlist's player state and current index. It writes nothing if the layout manager is
		// missing.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
			if (savedPrefs != null)
			{
				SharedPreferences.Editor editor = savedPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    @Override
    public void onResume()
    {
		super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause clears the flag again.
		configChanging = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()	// pressing Home or Recents
	{
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Re-syncs an expandable list with the manager on return. An EXPANDED status triggers a
		// fresh expansion and a SAVED status a reload with the one-day max age; any other status
		// changes nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio81532_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys must match the ones onCreate reads back. The dialog's scroll offset is read
        // from the live view only while the dialog is showing; otherwise the last stored value is
        // not written.
        super.onSaveInstanceState(outState);

    	if (pendingTrack != null)
    	{
        	outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	outState.putString("LastBad7Html", lastBadUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
    	{
	        final View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollview != null)
	        {
	        	trackInfoScrollY = scrollview.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
   }

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-reads the player type on each start, then binds the playback service with a START
		// intent unless a bind is already bound or in flight.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!bindingService)
			{
				bindingService = true;

				Intent playAudioIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
				playAudioIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				bindService(playAudioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so every start registers each receiver exactly once.
		if (audioServiceReceiver == null)
		{
    		IntentFilter audioFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
    		audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
    		audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
    		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    		{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
    		}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
    		ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
    		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null)
    		{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    		}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null)
    		{
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    		}
		}
		// audioService is not cleared in onStop, so on a restart this call can use the reference
		// from the previous binding before the new connection arrives.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is written back to its file unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Radio81532_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingService = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setTitleText and the state handlers look them up again
		// after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch so its callback does not run against a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the controls' background unchanged; the text colour is still
		// applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

    private void applyThemeColors(int backColor)
	{
        // -1 means take the control colour from the toolbar theme's text colour. If that theme id
        // is 0, the previous controlColor is kept. The secondary colour starts as the control
        // colour and becomes the theme's accent when a theme is found. Play, pause, stop, the
        // title and the timer are tinted.
        if (backColor == -1)
        {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
		        Context toolbarReference = ThemeUtils.getThemedContext(this, themeId);
		        controlColor = ThemeUtils.getTextColor(toolbarReference);
			}
        }
        else
        {
        	controlColor = backColor;
        }
        secondaryColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
	        Context toolbarReference = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getAccentColor(toolbarReference, controlColor);
		}

		ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null)
        {
        	control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
		control = (ImageView)findViewById(R.id.pause);
        if (control != null)
        {
        	control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(controlColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(controlColor);
		}

		control = (ImageView)findViewById(R.id.stop);
        if (control != null)
        {
        	control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Has no handling; every broadcast it receives is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the service is not playing this playlist. A state change
		 * is parsed with valueOf, which throws on a null or unknown name. The adapter is then
		 * redrawn so the row indicators follow the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String serviceState = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(serviceState))
				{
					// Preparing resets the seek bar and timer and shows the new title ahead of the
					// first position update.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);

 						if (blinkTask != null && currentTimeView != null)
						{
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track label.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Playing:
						updateNowPlaying();
						updateControlButtons(true);

 						if (blinkTask != null && currentTimeView != null)
						{
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updateControlButtons(false);
				    	if (blinkTask != null)
				    	{
				    		blinkTask.start();
				    	}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing, which shows "0:00".
					int duration = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(duration);
					setTimeText(TimeFormatter.format(duration));
				}
				else
				{
					int duration = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(duration));
				}
			}
			else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track label. While the service is stopped, any other
				// text is replaced by an empty title, unless the title already shows that label.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	final class PlaylistCacheTask extends AsyncTask<Object, String, Object>
	{
		Radio81532 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioCacheService cacheService = radio.audioCacheService;
			Playlist playlist = radio.playlist;
			boolean cacheChanged = false;
			if (playlist != null && cacheService != null)
			{
                boolean wifiNetwork = NetworkState.isConnected();
                boolean anyNetwork = NetworkState.isDownloadAllowed();

				if (radio.audioService != null)
				{
					AudioItem selectedItem;
					boolean playingThisList = playlist.isSameAs(radio.audioService.getPlaylist());

					// When the service plays another list, the empty item is the comparison
					// target, so no row is treated as selected.
					selectedItem = playingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							String url = track.uri;
                            boolean selected = track.isSameAs(selectedItem);
							if (cacheService.hasItem(url))
							{
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if (cacheItem.cached)
								{
                                    if (!(wifiNetwork && radio.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
                                    if (wifiNetwork && radio.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
								    cacheChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when
								// NetworkState.isDownloadAllowed() and the track is downloadable
								// and not live.
								if (anyNetwork && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.downloadFile(track.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
	                                // PLAYING or STREAMING marks left on rows the service is not
	                                // playing are turned into STOPPED.
	                                if (!playingThisList || !selected)
	                                {
    	                                cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
        	                            cacheChanged = true;
                                    }
								}
							}

							// The selected row gets its live status from the service: streaming or
							// playing while playing, and paused while paused.
							if (playingThisList && selected)
							{
								if (radio.audioService.isPlaying())
								{
									cacheService.setItemStatus(url, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								    cacheChanged = true;
								}
								else if (radio.audioService.isPaused())
								{
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								    cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached and downloaded flags are
					// reconciled.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							String url = track.uri;
							if (cacheService.hasItem(url))
							{
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if (cacheItem.cached)
								{
                                    if (!(wifiNetwork && radio.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
                                    if (wifiNetwork && radio.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
    								cacheChanged = true;
								}

							}
						}
					}
				}
			}

			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean)result;
			// A cancelled task never touches the adapter.
			if (!isCancelled())
			{
				if (cacheChanged && radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// The service follows the new list only when it is bound and either holds no list
				// or holds the same one as the screen did before this swap.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					updateService = false;
				}

	        	// Each load keeps the current repeat mode and re-reads the shuffle mode.
	        	Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
	    		// Read before playlist is replaced, so it returns the old list's shuffle mode.
	    		Playlist.ShuffleMode mode = getPlaylistMode();
	    		Playlist newPlaylist = Radio81532_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
		   	    	playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = mode;
				    replaceServicePlaylist(playlist);
					refreshList();
					// Writes the loaded list back so the saved file matches what is now shown.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                	updateNowPlaying();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
						    	if (blinkTask != null)
						    	{
						    		blinkTask.start();
						    	}
							}
						}
					}
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old saved file means the list must be built again from the
				// resources.
				expandPlaylist();
			}
			else if ("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					updateService = false;
				}

	        	Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
	    		Playlist.ShuffleMode mode = getPlaylistMode();
	    		Playlist newPlaylist = Radio81532_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
		   	    	playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = mode;
				    replaceServicePlaylist(playlist);
					refreshList();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
			}
			else if ("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
