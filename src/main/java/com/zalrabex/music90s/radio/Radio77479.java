/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop buttons, a seek
 * bar and a time display, all driven by a bound AudioService. The playlist is built directly from
 * resource arrays, or it comes from the Radio77479_PlaylistManager service. That service loads,
 * expands and saves a JSON file and answers with local broadcasts, and PlaylistManagerReceiver
 * swaps each new playlist into the activity and the audio service. AudioServiceReceiver reflects
 * playback state, position and now-playing text in the controls, and CacheSyncTask reconciles
 * per-track cache states. Per-track context menu actions cover sound settings with a two-step
 * permission flow, sharing, a track info dialog and cache downloads. onStart binds the service and
 * registers the receivers, onStop undoes both, and dialog state is carried across recreation in
 * the Bundle.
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

/**
 * The activity is its own listener for the control buttons. refreshPlaylistView also passes it to
 * PlaylistAdapter as both the track click listener and the context menu listener, so row taps end
 * up in onTrackClick and row menus in onCreateTrackContextMenu.
 */
public class Radio77479 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Synchronizes the cache states of the playlist items with the audio cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null)
            {
                // When this is false, the existence check below is never reached. Every cached
                // entry then loses its cached flag, and every DOWNLOADED entry is reset to NONE.
                boolean storageAvailable = NetworkState.isConnected();
                // Gates only the automatic start of QUEUED downloads. Reconciling flags and states
                // happens either way.
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, currentItem is
                    // AudioItem.empty(), so isCurrent compares each item against that empty item
                    // and no row is treated as the live one.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // A cancelled task stops between items. Updates already pushed to the cache
                    // service stay in place, and onPostExecute skips the redraw.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry is trusted only while storage is available and
                                // its file exists. Otherwise the flag is cleared so the row no
                                // longer shows the track as cached.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the flag and
                                // status calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                // Live streams have no file to fetch.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current item, the status comes from the player. It
                            // is STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused.
                            if (playingThis && isCurrent)
                            {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // When the player is neither playing nor paused, for example
                                    // stopped or preparing, continue leaves the entry as it is and
                                    // does not mark a change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service, only the cached flags are reconciled. No play
                    // states are written, since there is no current item to compare against.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        // The file is still there, so nothing changes for this
                                        // item and changed is not set.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    // Uncached entries other than DOWNLOADED have nothing on
                                    // storage to check, so they are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that found no change, leaves the list alone. Otherwise
            // every row is rebound so icons follow the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The owning activity, read by doInBackground and onPostExecute.
         */
        Radio77479 activity;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }


    /**
     * Reacts to the audio service's local broadcasts: state changes, position ticks, now-playing
     * text and errors. Registered in onStart with the actions listed there and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other playlist, so that
            // playlist's playback never shows up in these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name. Enum.valueOf throws on a null or unknown
                // name, so the service must always include a valid STATE extra.
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing a new track shows its now-playing text and the pause button, stops any
                // paused blinking and rewinds the seek bar and clock to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopping clears the title unless it already shows the no-track string, which is
                // then kept on screen.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi restarts the one-second progressRunner, so the clock keeps
                // moving without waiting for POSITION_CHANGED broadcasts.
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button again and starts blinking the current time.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change rebinds all rows so the per-row play and pause indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and the clock both take the position from the extra, which defaults to
            // 0. When the seek bar was never looked up, only the clock is updated.
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int i = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                    return;
                } else
                {
                    int j = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(j));
                    return;
                }
            }
            // Missing or empty text becomes the no-track string. Non-empty text is blanked when
            // the service is stopped and the title is not already the no-track string. For
            // example, "Song A" arriving while stopped with title "Song B" ends up as "".
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // The two action strings differ, so this condition holds exactly when the action is
            // ERROR. TRACK_CHANGED is in the filter but matches no branch here. Only an error with
            // a message extra replaces the title.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }


    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent from
     * loadPlaylist, expandPlaylist and savePlaylist. The resulting playlist is taken from the
     * manager's static holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Says whether the audio service should also be handed the new playlist here. It stays
            // true only when a service is bound and it either has no playlist or has one that
            // isSameAs the current one.
            boolean updatePlayer = true;
            if ("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updatePlayer = false;
                }
                // A reloaded list keeps the current repeat mode and takes the shuffle mode returned by
                // getPlaylistMode. The modes stored in the file are not used.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null holder leaves the existing playlist and the player untouched.
                Playlist newPlaylist = Radio77479_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. syncServicePlaylist carries the playing track's index
                    // into the new list before the view is rebound. savePlaylist then republishes
                    // the list to the holder and writes the file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updatePlayer)
                    {
                        // audioService is known non-null here, because updatePlayer was cleared
                        // when it was null. Player type 3 is the value this activity uses in every
                        // play request.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restores the clock and buttons for the swapped-in list, and resumes blinking
                    // when playback is paused.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file exists, so the playlist is rebuilt from the resource arrays
            // through an EXPAND request.
            if ("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same swap as for a loaded list, but without savePlaylist, because expandPlaylist
            // already asked the manager to save after expanding. The refresh animation stops even
            // when the holder is empty.
            if ("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updatePlayer = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77479_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // The two action strings differ, so only ERROR enters. PLAYLIST_SAVED needs no action
            // here.
            if (!"com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on an unknown status name. Only an expansion error has an
                    // effect, which is ending the refresh animation started by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }

	/**
	 * Dialog ids for the framework-managed dialogs built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	// Fields
	private static boolean enabled = true;

	// Activity helpers
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver reference is non-null exactly while it is registered. The null checks in
	 * onStart stop a second registration, and onStop clears the references after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The running metadata task, if any. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy, and cleared again by fetchTrackInfo.
	 */
	TrackInfoTask infoTask;
	private PendingLoader trackInfoLoader;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Pending request for permissions.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the menu action (1 ringtone, 2 notification, 3 alarm) and the track index that are
	 * waiting for a permission answer, with -1 when nothing waits. The action doubles as the
	 * requestPermissions request code.
	 */
	private int pendingItemIndex = -1;
	/**
	 * audioBound is true between onServiceConnected and unbinding. audioBindRequested keeps
	 * onStart from issuing a second bind while one is still in flight, and onStop resets both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * The ringtone, notification and alarm entries are added to a row's context menu only while
	 * these flags are true. Selecting them is also checked against the same flags.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	
	private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

	/**
	 * The item whose info is being fetched. It is saved in the Bundle so that the recreated
	 * progress dialog restarts the fetch in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Whether the track info dialog is up. Together with the fields below it, this lets
	 * onPrepareDialog refill the dialog and onSaveInstanceState carry its content across
	 * recreation.
	 */
	boolean showingTrackInfo;
	private boolean configRetained;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Compared with a stream uri in isNewBadHtml, and saved and restored under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;

	/**
	 * Stays -1 until onCreate asks StationNames for the default index. It names the station in the
	 * share fallback text.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the playlist is expanded from resource arrays through the manager. It controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests a play of the first track once the service and playlist are both ready. It is
     * cleared after each attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. -1 means
     * none, and it is cleared after one attempt.
     */
    private int autoPlayIndex = -1;
	/** Menu item that can be modified for showing progress. */
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady remembers an animation request made before the refresh menu item existed,
	 * and onCreateOptionsMenu replays it. needRefresh decides whether that menu item is kept at
	 * all.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * View references looked up lazily. onStop drops trackTitleView and seekBar so they are found
	 * again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Mirrors the last text given to setTrackTitle. It is saved across recreation and compared
	 * with the no-track string by the receiver.
	 */
	private String statusText;

	private Toast toast = null;

	private int lastRotation = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int controlsBackgroundColor;

	/**
	 * First step of setting a sound, after the write-settings check. The pending fields are stored
	 * before anything else, because the rationale dialog and the permission callback both read
	 * them later. When storage permission is already granted, the sound is set at once and the
	 * pending state is cleared.
	 */
	private void setRingtoneWithPermission(int mType, int index) {
		pendingPermissionRequest = mType;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*. After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One listener serves both buttons. Only the positive button keeps
								// the pending state and issues the request; the negative button
								// and any other value abandon the request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// Request the permission
										ActivityCompat.requestPermissions(Radio77479.this,
								        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								        pendingPermissionRequest);
                                        return;
                                    }
									default: {
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
                                        return;
                                    }
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					mType);
			return;
		}

		// Maps actions 1, 2 and 3 to the three RingtoneManager types. Any other value sets
		// nothing, but still clears the pending state below.
		switch(mType) {
			case 1: {
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Builds the "listening to" text for the specified item.
	 *
	 * @param item The audio item.
	 * @return The text to share.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
		// the uri for remote items. With no title the uri alone is used. For example, title
		// "Song", artist "Band" and year "1995" with no album gives "Song (Band, 1995)".
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one detail exists. A title with no
				// artist, album or year stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// An item with neither a title nor a uri leaves text empty, and the result is the
				// listening_to string formatted with "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Method that starts the playlist manager service.
	 */
	private void loadPlaylist(long maxFileAge) {
		// Asks the manager to load the saved JSON playlist if the file is no older than maxFileAge
		// milliseconds. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.action.LOAD", null, this, Radio77479_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77479_PLAYLIST);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

		startService(intent);
	}

	/**
	 * Receives a finished track info lookup. It clears the task references right away, then does
	 * the dialog work on the handler's thread. There it closes the progress dialog, fills the
	 * track info fields and opens the info dialog.
	 */
	private void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingTrackItem = null;

		if (handler == null) {
			return;
		}

		// handler was created with the activity, so the posted work runs on the main thread even
		// when this is called from a background callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_INFO);

				// Create title and description
				String shoutcast = "";
				// The empty-info case is detected by identity with TrackInfo2.empty(). Only the
				// item title is shown then, and the Shoutcast section stays empty, which hides it
				// in onPrepareDialog.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
				} else {
					// When a song title is known, it follows the station title after a blank line,
					// giving "Station\n\nSong" on a platform with "\n" separators.
					String lineSeparator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// The server summary has five lines: online or offline, current and unique
					// listeners, peak listeners, maximum listeners and bitrate.
					shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcast = shoutcast + lineSeparator
					            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					shoutcast = shoutcast + lineSeparator
					            + getString(R.string.metadata_peak_listeners, info.peakListeners);
					shoutcast = shoutcast + lineSeparator
					            + getString(R.string.metadata_max_listeners, info.maxListeners);
					shoutcast = shoutcast + lineSeparator
					            + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are cleared, so onPrepareDialog hides those sections for
				// stream info.
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * Package-level static hooks that let other classes in the package deliver results to the
	 * activity's private track info state or clear it.
	 */
	static void showLiveTrackInfo(Radio77479 radio, AudioItem item, TrackInfo2 info) {
		radio.fetchTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77479 radio) {
		radio.infoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77479 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77479 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Returns if the specified file name has been cached and exists.
	 */
	private boolean isCachedFileExisting(String fileName) {
		// True only when the cache service is bound, the name is non-empty and the file at the
		// path the service builds for it exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
		        && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the value is non-null and differs from the stored lastBadHtml. onPrepareDialog
	 * uses it to choose between a live stream lookup and an empty info result.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the audio service while keeping the track the service is on.
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's list no longer matches the activity's, it is replaced only if
				// it isSameAs the new list. A list unrelated to this activity is left with the
				// service.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item. Otherwise that item is searched in the new list, first as an object
					// and then by uri. For example, index -1 with current item X at position 6 of
					// the new list selects 6.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player state, so savePlaybackState records the real
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached only when the service had no playlist or the lists are related; it then
			// plays from the new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks if this service is playing the current playlist.
	 *
	 * @return True if we are playing this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// True only when a service is bound, a playlist exists and the service's playlist isSameAs
		// it.
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Initializes and updates the UI for playback.
	 */
	private void updatePlaybackUi() {
		// Does nothing while the service plays another playlist, so those controls are left as
		// they are.
		if (null != audioService && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is re-read from the service only when the view reference was dropped.
				// playTrack and onStop drop it so the next call here refreshes it.
				if (null == trackTitleView) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();

				// A position of -1 means none is known, and the clock shows 0:00.
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				// Removing before posting keeps a single progressRunner chain, even when this
				// method runs several times in a row.
				if (audioService.isPlaying() && null != currentTimeView) {
					currentTimeView.removeCallbacks(progressRunner);
					currentTimeView.postDelayed(progressRunner, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it runs posted work on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks the view up on first use. A layout without R.id.time_current turns this into a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Stopping also forces the clock visible, because the blink may have left it INVISIBLE.
	 * Without a known clock view the blinker is left running.
	 */
	private void stopBlinking() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77479_activity_title);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts the playlist manager service to save the playlist.
	 */
	private void savePlaylist() {
		// The intent carries only the file name. The playlist itself travels through the manager's
		// static holder, so it must be set before the service starts.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.action.SAVE", null, this, Radio77479_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77479_PLAYLIST);
		Radio77479_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * When the menu has not been created yet, the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Starts the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist() {
		// Starts a rebuild of the playlist from the four resource arrays. The replies
		// PLAYLIST_EXPANDED or ERROR end the refresh animation started at the bottom.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77479_PlaylistManager.class);
		// A placeholder with the same path and id as the resource-built list, the current shuffle
		// mode and repeat OFF is put in the holder before the request.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77479/radio_playlist_406541_432666_77479";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio77479_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77479_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77479_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77479_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77479_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77479_PLAYLIST);
		// Asks the manager to write the expanded list to Radio77479_PLAYLIST, which is why the
		// receiver does not save again after PLAYLIST_EXPANDED.
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Restores the last saved scroll position in the track list.
	 */
	private void restoreListPosition() {
		// Reads the row saved by savePlaybackState, with 0 (the top) when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
	}

	/**
	 * Saves the current track list scroll position and playback state.
	 */
	private void savePlaybackState() {
        // Nothing is saved before the layout manager exists. The first fully visible row is
        // stored, or 0 when none is fully visible (-1).
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) {
                listIndex = 0;
            }

            // Save playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    // Save list position
                    editor.putInt("listIndex", listIndex);

                    // Save state
                    if (null != playlist) {
                        // The player state is stored by enum name, next to the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Displays a toast with the specified text.
	 *
	 * @param text The text to display.
	 */
	private void showToast(final String text) {
		// Empty or null text shows nothing. A single Toast is reused, so a rapid second message
		// replaces the first instead of queueing behind it.
		if (null != text && text.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist shuffle mode.
	 *
	 * @param mode    The playlist shuffle mode.
	 * @param message The message to show when this is set, or null for no message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Sets the mode on both the activity's playlist and the service's playlist, which may be
		// the same object. It then stores the mode name under PLAYLIST_MODE and shows the optional
		// message.
		if (null != playlist) {
            playlist.shuffleMode = mode;
		}

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the shared player preferences.
	 *
	 * @return The shared player preferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		// Both the shuffle and repeat modes are written to this preferences file.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the current playlist mode.
	 *
	 * @return The playlist shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Resolution order: the activity's playlist, then the audio service, then SEQUENTIAL. The
		// PLAYLIST_MODE preference written by setPlaylistMode is not read here.
		Playlist.ShuffleMode mode = null;
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode The repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the mode through setRepeatMode, while the activity's playlist gets
		// it directly. The mode name is stored under REPEAT_MODE.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns a string for ringtone, notification sound, or alarm sound corresponding to the specified
	 * ringtone type. String is localized.
	 *
	 * @param type The type.
	 * @return The string.
	 */
	private String getRingtoneTypeName(int type) {
		int stringResId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			// Callers pass only the three RingtoneManager types, so this throw is reached only on
			// a caller error.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	/**
	 * Returns if the device has a phone radio.
	 *
	 * @return True if the phone type is not {@link TelephonyManager#PHONE_TYPE_NONE}.
	 */
	private boolean isCellularPhone() {
		// A missing TelephonyManager is treated as a phone. Any phone type other than
		// PHONE_TYPE_NONE counts.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return null == telMgr || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the ringtone, notification sound, or alarm sound for the specified track.
	 *
	 * @param index The index of the track.
	 * @param type  The type. Must be either {@link RingtoneManager#TYPE_RINGTONE},
	 *              {@link RingtoneManager#TYPE_NOTIFICATION}, or
	 *              {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone radio for ringtones. Each failed check shows its own toast and
		// starts nothing.
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio77479.this,
						        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						        Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone is refused on devices without a phone radio. Notification and
						// alarm sounds are still allowed there.
						Toast.makeText(Radio77479.this,
						        R.string.unable_to_set_ringtone_on_wifi,
						        Toast.LENGTH_LONG).show();
					} else {
						// Set item in ringtone
						Intent intent = new Intent(Radio77479.this, SetRingtoneService.class);
						// SetRingtoneService gets the item, the playlist folder and the sound
						// type. Its result comes back as the RINGTONE_SET or ERROR broadcast.
						intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(Radio77479.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio77479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio77479.this,
			        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			        Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns if external storage is mounted.
	 *
	 * @return True if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Runnable to update the progress bar while it's playing and visible.
	 */
	private Runnable progressRunner = new Runnable() {
		// Polls the service position about once a second while it plays. It reschedules itself on
		// whichever view it updated and stops rescheduling when playback is no longer playing.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 means no position is known; the clock then shows 0:00 and the seek bar is
					// given -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
				}
			}
		}
	};

	/**
	 * Sets the status text for the now-playing track title.
	 *
	 * @param text The text to display.
	 */
	private void setTrackTitle(String text) {
		// statusText is recorded even when the title view is missing, so onSaveInstanceState still
		// has the text to save.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77479_activity_title);

		// Inflates the radio controls into the ViewStub. With NO_ID the inflated layout keeps its
		// own root id, which onToolbarSwatchReady later finds as R.id.music_controls.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The control buttons must exist before the listener is attached, and before
		// applyToolbarColors tints them at the end of onCreate.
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

		// The layout must contain R.id.recycler, because it is used without a null check. Fixed
		// size tells RecyclerView that adapter changes do not resize the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A -1 stationId means no station has been picked yet, so the default index from
		// StationNames is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

        boolean silentRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or a pending info fetch makes the playlist load with a max
            // age of 0 below.
            silentRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                silentRefresh = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy, its broadcast will deliver the playlist and only the menu
        // state is set here. Otherwise an expandable list is loaded from file, and a plain list is
        // built from the resource arrays at once.
        if (!Radio77479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77479_track_types, R.array.Radio77479_track_files);
            if (playlistExpandable) {
                needRefresh = true;

				// One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000. A saved file
				// older than that is not reused.
				long maxAge = 1 * 24 * 60 * 60 * 1000;
	            if (showingTrackInfo || silentRefresh) {
					maxAge = 0;
	            }

				loadPlaylist(maxAge);
            } else {
                // Set up playlist from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77479/radio_playlist_406541_432666_77479";
                builder = builder.addTracks(this, R.array.Radio77479_track_files, R.array.Radio77479_track_titles, R.array.Radio77479_track_descriptions, R.array.Radio77479_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a restore, playlistExpandable and needRefresh already came from the Bundle, so
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77479_track_types, R.array.Radio77479_track_files);
                needRefresh = playlistExpandable;
            }

            // Turn on animation if needed
            if (Radio77479_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation is stored in lastRotation.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
            lastRotation = display.getRotation();
        }

		// -1 means "take the text color from the toolbar theme".
		applyToolbarColors(-1);
	}

	/**
	 * -1 is the sentinel for "use the theme", so an opaque white passed as an int (also -1) reads
	 * the theme instead. The accent falls back to the text color when the theme has none. The
	 * play, pause and stop buttons and both text views are then tinted.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			final int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultTheme != 0) {
				final Context defaultColorSet = ThemeUtils.getThemedContext(this, defaultTheme);
				toolbarTextColor = ThemeUtils.getTextColor(defaultColorSet);
			}
		} else {
			toolbarTextColor = textColor;
		}

		toolbarAccentColor = toolbarTextColor;
		final int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (defaultTheme != 0) {
			final Context defaultColorSet = ThemeUtils.getThemedContext(this, defaultTheme);
			toolbarAccentColor = ThemeUtils.getAccentColor(defaultColorSet, toolbarTextColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the actions given to setRingtoneWithPermission. A cancelled
        // request delivers empty arrays and sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }

		// The pending state is cleared whatever the answer, including for request codes handled by
		// the superclass.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Stores the pending action and opens the system write-settings screen for this package after
	 * the user confirms. onActivityResult picks the flow up again through request code 50.
	 */
	private void requestWriteSettingsPermission(int mType, int index) {
		pendingPermissionRequest = mType;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI points the settings screen straight at this
								// app's entry.
								intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));

								startActivityForResult(intent, 50);
								return;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23, WRITE_SETTINGS is granted at install time, so no screen is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener that switches on the button id. Back or an outside tap
		// goes to the cancel listener instead.
		new AlertDialog.Builder(this).
		        setMessage(message).
		        setPositiveButton(android.R.string.ok, onClickListener).
		        setNegativeButton(android.R.string.cancel, onClickListener).
		        setOnCancelListener(onCancelListener).
		        create().
		        show();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the type for analytics.
	 *
	 * @return Type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Plays the selected track.
	 */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored. RecyclerView reports -1 (NO_POSITION) for rows being
		// removed.
		if (position < 0) {
            return;
        }

        playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(final int position) {
		if (null != playlist) {
			// The index is set first, so the service receives the playlist already pointing at the
			// tapped track.
			playlist.setCurrentIndex(position);
		}

		// Get the audio item
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, so a row tapped before any adapter exists plays
		// nothing. An unbound service does the same.
		final AudioItem item = null != adapter ? (AudioItem) adapter.getItem(position) : null;

		// Play item
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play request goes to the running service class and carries the row index.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio77479.this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Reset display text since it does not update immediately
			trackTitleView = null;

			// Bind to service if needed
			if (!audioBound) {
				// When not bound yet, the same play intent is used for binding, and
				// onServiceConnected then refreshes the controls.
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only when playing this playlist. Exactly one of the play and pause
		// buttons is visible at a time.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen. If the permission was granted and an action is
		// pending, the flow continues with the storage permission step; otherwise the pending
		// action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		// Play hands the service this playlist and its current index, or 0 without a playlist, and
		// asks for player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While this playlist plays, previous and next go to the service. Otherwise only the
			// playlist cursor moves and the rows are redrawn, with nothing starting to play.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio77479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio77479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode resolved by
			// getPlaylistMode.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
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
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids carry the row position; onContextItemSelected
		// reads both back. No menu is built for an invalid row.
		if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info (group 6) is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setRingtone.
		if (ringtoneMenuEnabled && isCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not one of these row entries, so it goes to the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int itemGroupId = item.getGroupId();
		Intent intent = null;
		switch (itemGroupId) {
			case 1: { // Ringtone
				if (ringtoneMenuEnabled) {
					// Sound settings check write-settings first. The storage permission is handled
					// next, inside setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: { // Notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: { // Alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: { // Share
				if (contextShareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {

							String message = buildNowPlayingText(audioItem);
							// The station name is used when the built text is empty.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationNames.getName(Radio77479.this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

						} else {
							Toast.makeText(Radio77479.this,
							        R.string.error_could_not_get_selected_item,
							        Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio77479.this,
						        R.string.error_no_playlist,
						        Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: { // Track Info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only records the item and opens the progress dialog. The actual lookup
						// starts in onPrepareDialog for DIALOG_GETTING_INFO.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			}
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two fresh ids give the play and reload PendingIntents distinct request
						// codes. PendingIntents that differ only in extras would otherwise be
						// merged.
						int id = IdGenerator.nextId();

						Playlist playlistForIntent = playlist;

						String title = audioItem.title;

						// The PLAY intent names the index, player type 3, the playlist id, the
						// manager's action prefix and the title. It is run by the cache service
						// once the download ends.
						Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if (playlistForIntent != null) {
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistForIntent.id);
						}
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77479_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
						}
						// A PendingIntent for the manager's load action travels with it.
						Intent loadIntent = Radio77479_PlaylistManager.createLoadIntent(this, Radio77479_PLAYLIST);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
						        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent mainIntent = PendingIntent.getService(this, id, playIntent, 0);

						// If the cache service is not yet bound, start it with an intent
						if (mainIntent != null) {
							// A bound cache service takes the request directly. Otherwise the
							// service is started with a DOWNLOAD intent that carries the same
							// auto-play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, mainIntent);
							} else {
                                Intent intentDownload = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intentDownload.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                intentDownload.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", mainIntent);

                                startService(intentDownload);
                            }

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio77479.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both just play the row.
			case 14:
			case 15: {
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 12: { // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
                            // A plain download without auto-play, sent by intent when the cache
                            // service is not bound.
                            Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

                            startService(i);
                        } else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 19: { // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletes the row's cached file through the bound service, or through a
						// DELETE intent when it is not bound.
						if (audioCacheService == null) {
                            Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);

                            startService(i);
                        } else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 18: { // Remove
				// commit records whether anything changed and so whether the rows need a redraw.
				// Playback is stopped only when the row is the current track of the playlist the
				// service is playing. The cache entry's size is then set to 0 when the cache
				// service is bound.
				boolean commit = false;
				if (null != audioService && null != playlist) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					// When the current track is stopped, commit is true even without a cache
					// service, so the rows are still redrawn.
					if (playingThis && playlist.isCurrentIndex(index)) {
						// Stop playback
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (null != audioCacheService)
						{
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
						commit = true;
					} else {
						if (null != audioCacheService) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							commit = true;
						}
					}
					if (commit) {
						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 16: { // Pause
				// Pause and stop act only when the row is the current item of the playlist the
				// service is playing. Any other row does nothing.
				boolean playingThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (playingThis) {
					audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				break;
			}
			case 17: { // Stop
				boolean playingThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (playingThis) {
					audioService.playerType = 3;
					
					audioService.setAutoPlay(false);
					
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 13: { // Stop Download
				// Needs both a playlist and a bound cache service; without either the selection is
				// consumed silently.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		// The framework calls this once per id until removeDialog. The dialog contents are filled
		// later in onPrepareDialog.
		switch (which) {
			case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio77479.this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

			case DIALOG_GETTING_INFO: {
			    final ProgressDialog pDialog = new ProgressDialog(Radio77479.this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup. removeDialog
						// makes the next request build a fresh dialog.
						if (null != infoTask) {
							infoTask.cancel(true);
							infoTask = null;

							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}

			default: {
			    dialog = super.onCreateDialog(which);
                break;
            }
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);

		// Runs each time a managed dialog is shown, including after recreation, and either fills
		// the info dialog or starts the info lookup.
		switch (which) {
			case DIALOG_TRACK_INFO:
			    // Each section's heading, divider and text are shown together or hidden together,
			    // depending on whether that field is non-empty.
			    if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out.
                                // Before layout the scroll view has no content height and scrollTo
                                // would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
				break;
                
			case DIALOG_GETTING_INFO:
				// Picks the lookup by item kind. A live stream uses StreamInfoTask2 when
				// isNewBadHtml accepts its uri, and otherwise shows empty info. An asset uses
				// MetadataLoader and any other file uses StreamInfoTask.
				final AudioItem item = pendingTrackItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Stream items get their info from the stream
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio77479$15(this, item));
							infoTask = task;
							task.execute(item.uri);
						} else {
							fetchTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						// Get track info from file
						pendingTrackItem = item;
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							MetadataLoader task = new MetadataLoader(new Radio77479$16(this, item));
							infoTask = task;

							try {
							    final String file = item.uri;
                                String filePath;
                                if (null != playlist && null != playlist.folder && !"".equals(playlist.folder)) {
                                    filePath = playlist.folder + "/" + file;
                                } else {
                                    filePath = file;
                                }

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
								task.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();

								// On an open failure the fetch is abandoned and a handler post
								// takes over.
								infoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Radio77479$17(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(new Radio77479$16(this, item));
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item, only a handler post is made.
					if (handler != null) {
						handler.post(new Radio77479$18(this));
					}
				}
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The content ad is loaded again into the same layout once delayed loading is allowed.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here mirror those read in onCreate. The pending item is stored only while a lookup
		// is running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, and only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// Persists the list position and player state each time the activity leaves the
		// foreground.
		super.onPause();

		// Save playback state
		savePlaybackState();

		// Cleared here and set again in onRetainCustomNonConfigurationInstance.
		configRetained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists coming back to the front, an EXPANDED manager status triggers a new
		// expansion. A SAVED status reloads the file with a one-day limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77479_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is recreated for a configuration change.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar, or the item is removed when sharing is off.
		if (optionsShareEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (null != shareMenu) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareMenu) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Progress menu
		if (needRefresh) {
			// The refresh item is kept only when needRefresh is set, and a request that came
			// before the menu existed is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The call passes this inflater, the menu and false to a superclass overload of this
		// method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Repeat items count as handled only with a playlist. Shuffle items never set handled,
			// so they also reach the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share: {
                String message = "";

				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
                            message += " ";
                        }
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without active playback, the playlist's current item is described by
					// buildNowPlayingText.
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}
				// An empty message falls back to the station name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(Radio77479.this, stationId));
				}

				// Start Android share Activity
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
                // The current-track item only shows the no_current_track toast.
                Toast.makeText(Radio77479.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			// Saves the list position first so the expanded list can restore it, then starts the
			// rebuild.
			case R.id.refresh: {
				// Save playback state
				savePlaybackState();

				// Start expanding playlist
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The source type is refreshed from PodcastPreferences on each start.
		sourceType = PodcastPreferences.getPlayerType(Radio77479.this);

		// Start service if it was destroyed
		if (!audioBound && !audioBindRequested) {
			// Binds with a START intent and player type 3 unless a binding exists or is already in
			// flight. onServiceConnected completes the setup.
			audioBindRequested = true;
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, Radio77479.this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers use the local broadcast manager, so they hear only broadcasts from
		// within this app.
		if (null == audioServiceReceiver) {
			// Get intents from service
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
		}

		if (null == setRingtoneReceiver) {
			// Get intents from the ringtone service
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
		}

		if (null == playlistManagerReceiver) {
			// Get intents from the playlist manager
			IntentFilter playlistManagerFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio77479.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
		}

		// Brings the controls in line with the service when it was already bound. Otherwise
		// onServiceConnected does this once binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written back unless the manager is still saving or expanding,
		// which would overwrite or race that work.
		if (playlistExpandable && !Radio77479_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled before the views it redraws stop being current.
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these references makes the next lookups find the views again, and
		// updatePlaybackUi re-reads the title.
		trackTitleView = null;
    	seekBar = null;
    	stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// A running info lookup is cancelled and the service reference dropped before the
		// superclass tears the activity down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means none was given and the controls keep their color. The text
		// color is applied either way, with -1 meaning the theme color.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarColors(textColor);
	}

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local service connection to audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the cache service. The cache file is set before the
            // station table is preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Preload cache table and set cache table file
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.preload(Radio77479_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            
            // Only the flag and the loader are reset; audioCacheService keeps its last reference.
            trackInfoLoader = null;
        }
    };

	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	/**
	 * Local service connection to audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Sets up the controls first, and resumes blinking if the service is paused on this
			// playlist.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			// Initialize media controls for currently playing item
			updatePlaybackUi();
			if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a related, non-empty list, the activity adopts that
			// object so both share one playlist. An empty or missing service list is replaced by
			// the activity's. A different non-empty list is left alone.
			if (null != playlist && null != audioService) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						// Use the playlist the service already has
						playlist = currentPlaylist;

						audioService.playerType = 3;

						audioService.setAutoPlay(false);
						// Update playlist view in case we are replacing a temporary playlist
						PlaylistAdapter oldAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (null != oldAdapter) {
	                        oldAdapter.setPlaylist(currentPlaylist);
	                    }
					}
				} else {
					// Service has no playlist yet, set it up
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
				}

				// A pending auto-play index wins over autoPlayPending, and both are cleared after
				// one play.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Sets the playlist for the recycler view and updates the adapters.
	 */
	private void refreshPlaylistView() {
        // Creates the adapter once, with the activity as all three listeners, and afterwards only
        // swaps its playlist. The saved scroll position is then restored.
        if (null == recyclerView) {
            return;
        }
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77479));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    if (null != adapter) {
		        adapter.setPlaylist(playlist);
            }
		}

		restoreListPosition();

        // Auto-play needs both a playlist and a bound service. Otherwise the flags wait for
        // onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A track auto-plays only when the service is stopped, or paused on a different
                // playlist. Playback the user already has on this list is never interrupted.
                if (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist)) {
                    // Auto play selected file
                    playTrack(autoPlayIndex);
                }
                // The index is cleared after one attempt, whether or not it played.
                autoPlayIndex = -1;
            } else {
                // Without a pending request, autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist)) {
                    // Auto play first item
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
	}

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		// Each run flips the clock between visible and invisible. stopBlinking leaves it visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
            }
		}
	});

	/**
	 * File names: the cache service's current file, this station's cache table preloaded on
	 * connect, and the JSON playlist the manager loads and saves.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	static final String Radio77479_CACHE_FILE = "Radio77479_cache.dat";
	static final String Radio77479_PLAYLIST = "Radio77479_playlist.json";
    
}
