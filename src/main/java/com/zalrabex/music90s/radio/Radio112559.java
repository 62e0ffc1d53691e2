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
 * Controller for radio list and player
 * 
 */
public class Radio112559 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/** Context menu group: set as ringtone */
	private static final int MENU_GROUP_RINGTONE = 1;
	/** Context menu group: set as notification sound */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	/** Context menu group: set as alarm sound */
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	/** Context menu group: share */
	private static final int MENU_GROUP_SHARE = 4;
	/** Context menu group: track info */
	private static final int MENU_GROUP_INFO = 6;
	/** Context menu group: download and play */
	private static final int MENU_GROUP_STREAM_PLAY = 11;
	/** Context menu group: download */
	private static final int MENU_GROUP_DOWNLOAD = 12;
	/** Context menu group: cancel download */
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/** Context menu group: start playing */
	private static final int MENU_GROUP_START_PLAY = 14;
	/** Context menu group: play a single track */
	private static final int MENU_GROUP_PLAY_SINGLE_TRACK = 15;
	/** Context menu group: pause the playing item */
	private static final int MENU_GROUP_PAUSE_PLAYING_ITEM = 16;
	/** Context menu group: stop the playing item */
	private static final int MENU_GROUP_STOP_PLAYING_ITEM = 17;
	/** Context menu group: stop playback */
	private static final int MENU_GROUP_STOP_PLAYBACK = 18;
	/** Context menu group: remove from cache */
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
	/** Request code for the write settings screen */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** Checks whether the parent activity is reachable */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/** Static flag, always true */
	private static boolean enabledFlag = true;
    /** The current, in-memory playlist */
    private Playlist playlist;
    /** The audio service component */
    private AudioService audioService;
    /** The audio cache service component */
    private AudioCacheService audioCacheService;
	/** The asynchronous task used to sync the cache state with the playlist */
	private CacheSyncTask cacheTask;
    /** Pending cache loader */
    private PendingLoader pendingLoader;
    /** Indicates that cache service is bound */
    private boolean cacheBound;
	/** The pending request code for an action that requires permission(s) */
	private int pendingRequestCode = -1;
	/** The pending track index */
	private int pendingTrackIndex = -1;
	/** Set ringtone receiver */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** PlaylistManager receiver */
	private PlaylistManagerReceiver playlistReceiver;
    /** Audio service receiver */
    private AudioServiceReceiver audioReceiver;
    /** Current player type */
    private PlayerType playerType = PlayerType.STREAM;
    /** To display quick messages */
    private Toast toast = null;
    /** Indicates that service is bound */
    private boolean serviceBound = false;
    /** Indicates that we already requested service bind */
    private boolean serviceBindRequested = false;
    /** The current theme color */
    private int themeColor = 0xdfffffff;
    /** A blend of the theme color with the theme background or the default background*/
    private int themeBlendColor = 0xdfffffff;
    /** The toolbar color */
    private int toolbarColor;

	/** The LocalBroadcastManager instance */
	private LocalBroadcastManager broadcastManager;
	/** True if user can choose ringtone */
	private boolean canSetRingtone = false;
	/** True if user can choose notification sound */
	private boolean canSetNotificationSound = false;
	/** True if user can choose alarm sound */
	private boolean canSetAlarmSound = false;
	/** True if user can share this list or track */
	private boolean canShare = true;
    /** The index of this station in StationNames, whose name the share text falls back to
     *  when nothing is playing */
	int stationId = -1;
	/** True to show share action instead of overflow menu */
	private boolean showShareAction = true;

    /** Now playing track */
    private TextView trackTitleView;
    /** Now playing track time */
    private TextView currentTimeView;
    /** Seek bar to show now playing track progress */
    private SeekBar seekBar;
    /** Play icon */
    private ImageButton playButton;
	/** Pause icon */
    private ImageButton pauseButton;
	/** Stop icon */
    private ImageButton stopButton;
	/** The current status text */
	private String statusText;
	/** Index of item to auto play */
	private int autoPlayIndex = -1;
	/** True to automatically start playing first item */
	private boolean autoPlayFirst;
	/** True if the same activity instance will be re-displayed after the device configuration changes */
	private boolean configChanging;
	/** Handler for posting to the UI thread */
	private final Handler handler = new Handler();
	/** Indicates the blinking time text is visible */
	private boolean progressBlinkVisible = false;
    /** The list view */
	protected RecyclerView recyclerView;
	/** The layout manager */
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item */
	private MenuItem refreshMenuItem;
	/** Indicates that refresh action should start progress animation as soon as it's ready */
	private boolean startProgressWhenReady;
	/** Indicates that refresh menu item is needed */
	private boolean needRefreshAction;
    /** Indicates that the playlist can be expanded */
    private boolean playlistExpandable;
    /** True if the track info dialog is showing or was showing and can show again
     * if the orientation changes */
    boolean showingTrackInfo;
	/** Track info title */
	String trackInfoTitle;
	/** Track info description */
	String trackInfoDescription;
	/** Track info album */
	String trackInfoAlbum;
	/** Track info artist */
	String trackInfoArtist;
	/** Track info year */
	String trackInfoYear;
	/** Track info shoutcast details */
	String trackInfoShoutcast;
	/** Scroll position for description view */
	int trackInfoScrollY = 0;
	/** Track info view */
	private View trackInfoView;
	/** Pending item for getting track info */
	AudioItem pendingItem;
	/** The running track info task */
	TrackInfoTask pendingTask;
	/** Last bad HTML string for shoutcast */
	volatile String lastBadHtml;
	/** The last display rotation */
	private int lastRotation = -1;

	/**
	 * Reconciles the cache service's per-track state with the files on disk and with the playback
	 * service, off the UI thread. The activity field must be set before execute(), because
	 * doInBackground reads it without a null check. The Boolean result tells onPostExecute whether
	 * any entry changed and the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /** The parent activity */
        Radio112559 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // When there is no playlist or the cache service is not bound, nothing is reconciled
            // and the result stays false, so the list is not redrawn.
            final Playlist list = activity.playlist;
            boolean listChanged = false;
            if (list != null && activity.audioCacheService != null) {
                final AudioCacheService dm = activity.audioCacheService;
                // Network state is read once per run, so every track in one pass is judged against
                // the same Wi-Fi and mobile values.
                final boolean hasWifi = NetworkState.isConnected();
                final boolean hasMobile = NetworkState.isDownloadAllowed();
                final AudioService service = activity.audioService;
                if (service != null) {
                    final boolean isPlayingThisPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // If we're playing this list, then we have the now playing item
                    AudioItem nowPlaying = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled() is checked on every track, so the cancel(true) issued from
                    // onStop ends a long pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = (item.isSameAs(nowPlaying));
                            // Initialize cache state
                            if (dm.hasItem(uri)) {
                                CacheItem ci = dm.getCacheItem(uri);
                                if (ci.cached) {
                                    // If the cached file is missing, mark as not downloaded
                                    if (!activity.cachedFileExists(ci.fileName)) {
                                        dm.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cachedFileExists(ci.fileName)) {
                                        dm.setItemFlag(uri, true);
                                    } else {
                                        dm.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // Queued downloads are resumed only when mobile data is available.
                                // Local files and live streams are never downloaded.
                                if (hasMobile && ci.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        dm.downloadFile(item.uri);
                                    }
                                } else if (ci.state == CacheItem.CacheState.PLAYING || ci.state == CacheItem.CacheState.STREAMING) {
                                    // If nothing is playing or not this item
                                    if (!(isPlayingThisPlaylist && isCurrentTrack)) {
                                        dm.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // If this track is playing, sync its cache state
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // For the current track, the cache state mirrors the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. In any
                                // other service state, the continue skips marking the list
                                // changed.
                                if (service.isPlaying())
                                    if (service.isStreaming()) {
                                        dm.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        dm.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                else if (service.isPaused())
                                    dm.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                listChanged = true;
                            } // if
                        } // if
                    } // for
                } else { // service == null
                    // Without a bound playback service, only the file checks run. Queued downloads
                    // and playback states are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Initialize cache state
                            if (dm.hasItem(uri)) {
                                CacheItem ci = dm.getCacheItem(uri);
                                if (ci.cached) {
                                    // If the cached file is missing, mark as not downloaded
                                    if (!activity.cachedFileExists(ci.fileName)) {
                                        dm.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cachedFileExists(ci.fileName)) {
                                        dm.setItemFlag(uri, true);
                                    } else {
                                        dm.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService dm = activity.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or a null result never touches the adapter.
            if (!(isCancelled() || result == null)) {
                final boolean doNotify = ((Boolean)result).booleanValue();
                if (doNotify && activity.recyclerView != null) {
                    final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
            }
        }
    }
	
	/**
	 * Track clicked in list
	 * 
	 * @param position The position in the list of tracks
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Create context menu
	 * @param contextMenu The context menu object
	 * @param position The row position in the playlist
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
                // The item ID of every entry is the playlist position, and onContextItemSelected
                // reads it back.
                contextMenu.add(MENU_GROUP_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option is offered only on devices with a phone.
			if (canSetRingtone && hasTelephony()) {
				contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				contextMenu.add(MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
            if (canShare) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * Called to return the title for this activity
     * @return value used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112559_activity_title);
    }

    /**
     * Called to return the type of this activity
     * @return value used for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
	 * Return the array of parents
	 * @return array of parent class names
	 */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Test if this activity is being used as a detail activity or not
     * @return false
     */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Checks the parent to see if it's reachable from here
     * @return true if parent activity is reachable from here, else false
     */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * Returns true to indicate this activity has a toolbar
	 * @return true to indicate this activity has a toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Result from the write settings screen.
	 * If permission was granted, continues the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// the storage permission step runs next. Otherwise the pending request is dropped. A value
		// of -1 in either field means nothing is pending.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Handles click for the back button
     */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks to player controls
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every request from this activity to the service uses player type 3.
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Without a playlist, the track index sent is 0.
				playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
						3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// If this list isn't playing, just move within the list.
			if (isPlayingThisPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();	
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// If this list isn't playing, just move within the list.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) 
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
					this.getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
						this.getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode nextRepeatMode = Playlist.repeatModeOf(playlist);
			switch (nextRepeatMode) {
			case OFF:
				nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(nextRepeatMode, 
					this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(nextRepeatMode, 
					this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				nextRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(nextRepeatMode, 
					this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

    /**
     * Handles clicks to context menu items
     * @param item The clicked item
     * @return Has the click been handled
     */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		// Context menu items carry the action as their group ID and the playlist position as their
		// item ID, as added in onCreateTrackContextMenu.
		int group = item.getGroupId();
		switch (group) {
		case MENU_GROUP_RINGTONE:
			// Setting a sound takes two steps: the write-settings check first, then the storage
			// permission. Each step can stop the flow.
			if (canSetRingtone) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(MENU_GROUP_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (canSetNotificationSound) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
				}
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (canSetAlarmSound) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(MENU_GROUP_ALARM_SOUND, id);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, id);
				}
			}
			break;
		case MENU_GROUP_START_PLAY:
		case MENU_GROUP_PLAY_SINGLE_TRACK:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			break;
        case MENU_GROUP_SHARE:
            if (canShare) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem listenTo = playlist.getItem(id);
                    if (listenTo != null) {
                        String shareText = buildNowPlayingText(listenTo);
                        // An empty share text falls back to the station title.
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case MENU_GROUP_INFO:
            if (playlist != null) {
                AudioItem showingInfoFor = playlist.getItem(id);
                if (showingInfoFor != null) {
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start fetching the track info.
                    pendingItem = showingInfoFor;
                    showDialog(3);
                }
            }
            break;
        case MENU_GROUP_STREAM_PLAY:
            if (playlist != null) {
                AudioItem listenTo = playlist.getItem(id);
                // Only remote, non-live items can be downloaded, so context actions on other items
                // do nothing.
                if (listenTo != null && listenTo.isRemote() && !listenTo.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code. With flags 0, an existing
                    // PendingIntent with an equal intent and the same code would be returned
                    // unchanged, with its old extras.
                    int autoPlayRequestId = IdGenerator.nextId();
                    Playlist list = playlist;
                    String trackName = listenTo.title;
                    // The play request is sent to the service only after the download finishes, so
                    // it carries everything needed to reload this playlist: track index, playlist
                    // ID, manager prefix, title and a load intent.
                    final Intent pendingAutoPlayIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
                            this, AudioService.class);
                    pendingAutoPlayIntent
                            .putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                                    id);
                    pendingAutoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                            3);
                    if (list != null) {
                        pendingAutoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                list.id);
                    }
                    pendingAutoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio112559_PlaylistManager.getActionPrefix());
                    if (trackName != null && !trackName.isEmpty()) {
                        pendingAutoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE",
                                trackName);
                    }
                    Intent loadPlaylistIntent = Radio112559_PlaylistManager.createLoadIntent(this, "Radio112559_playlist.json");
                    pendingAutoPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                    PendingIntent autoPlay = PendingIntent.getService(this,
                            autoPlayRequestId, pendingAutoPlayIntent, 0);
                    if (autoPlay != null) {
                        // A bound cache service is called directly. Otherwise the service is
                        // started with an intent that carries the same URI and auto-play request.
                        if (audioCacheService != null) {
                            audioCacheService.download(listenTo.uri, false, true,
                                    autoPlay);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                    listenTo.uri);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                    true);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem listenTo = playlist.getItem(id);
                if (listenTo != null && listenTo.isRemote() && !listenTo.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent(
                                "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                listenTo.uri);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                false);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.downloadFile(listenTo.uri);
                    }
                }
            }
            break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem listenTo = playlist.getItem(id);
                if (listenTo != null) {
                    audioCacheService.cancelDownload(listenTo.uri);
                }
            }
            break;
		case MENU_GROUP_PAUSE_PLAYING_ITEM:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case MENU_GROUP_STOP_PLAYING_ITEM:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case MENU_GROUP_STOP_PLAYBACK:
            if (audioService != null && playlist != null) {
                boolean playingThisList = false;
                // If this item is playing, stop playback
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    playingThisList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                    playingThisList = true;
                }
                if (playingThisList) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
            }
            break;
        case MENU_GROUP_REMOVE_FROM_CACHE:
            if (playlist != null) {
                AudioItem listenTo = playlist.getItem(id);
                if (listenTo != null) {
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent(
                                "com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                listenTo.uri);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.deleteCachedFile(listenTo.uri);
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
     * Create this activity
     * @param savedInstanceState The data saved from last instance, if any
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112559_activity_title);
		// Inflate the controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The inflated root keeps the ID declared in radio_controls, because the inflated ID
			// is NO_ID.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Hide stub since we're not using it
				stub.setVisibility(View.GONE);
			}
		}
		// Set listeners for audio controls
		if (playButton == null)  {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)  {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)  {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Get the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Size fixed
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Get the station index
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		// Get saved instance state data
		boolean resumeTrackInfo = false;
		// Saved state restores the track info dialog and the refresh flags. A pending info item
		// means a fetch was in progress and the playlist must be reloaded.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				resumeTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
	            0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Get the intent
		Intent i = getIntent();
		// If an auto-play index is available, store it now
		if (i != null && savedInstanceState == null) {
			// -1 means no track should start automatically.
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// Load the playlist using the playlist manager
		if (!Radio112559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112559_track_types, R.array.Radio112559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Return within 1 day
				long maxAge = 60 * 60 * 24 * 1000;
				// Always reload if we're showing track info or if there was a restart for track info
                if (showingTrackInfo || resumeTrackInfo) {
                    // A zero max age is used whenever track info is showing or was being fetched
                    // when the activity was recreated.
                    maxAge = 0;
                }
                loadPlaylistFromCache(maxAge);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A list that cannot be expanded is built directly from the resource arrays and
                // shown without the playlist manager.
                playlistExpander.path = "Radio112559/radio_playlist_406541_432666_112559";
                Playlist.PlaylistExpander tracks = playlistExpander.addTracks(
        			this,
        			R.array.Radio112559_track_files,
    				R.array.Radio112559_track_titles,
    				R.array.Radio112559_track_descriptions,
                    R.array.Radio112559_track_types
        		);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
		} else {
			// Check expandability only if saved instance state is null
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio112559_track_types, R.array.Radio112559_track_files);
			}
			// If the playlist manager is expanding the playlist, start animation
			if (Radio112559_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Set volume control default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
		// -1 selects the toolbar theme's text color.
		applyThemeColor(-1);
	}

    /**
     * Create dialogs
     * @param id The dialog ID
     * @return The dialog instance
     */
	@Override
	protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
		// Dialog 2 shows track info. Both dismissal paths clear showingTrackInfo, so the dialog is
		// not shown again after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(
					this
                )
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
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
        // Dialog 3 is the progress dialog shown while track info is fetched.
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(Radio112559.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
		                // User cancelled the dialog
		                if (pendingTask != null) {
		                    pendingTask.cancel(true);
		                    pendingTask = null;
		                    pendingItem = null;
							removeDialog(3);
		                }
    				}
    			}
    		);
			dialog = progressDialog;
		    break;
		default:
            dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Creates the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get menu inflater to inflate the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // If we're to show a share action, find it and set its properties
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// Find refresh item if needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If progress was requested by refresh, start animation immediately
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
	        // The reference is dropped so later start or stop calls do not touch a removed item.
	        refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Reload the content ad
     */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Destroy this activity
	 * 
	 */
	@Override
	public void onDestroy() {
        // The running track info task is cancelled and the pending item dropped, so a destroyed
        // activity does not restart the fetch.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
     * Handle clicks to menu items
     * @param item The clicked menu item
     * @return Whether the menu click was handled
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode setRepeatMode = null;
		Playlist.ShuffleMode setShuffleMode = null;
		switch (item.getItemId()) {
        case R.id.share:
            String nowPlayingText = "";
            // If the service has a current track, share it
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(setShuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(setShuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(setRepeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(setRepeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(setRepeatMode, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Cases that leave handled false, such as the shuffle items, also reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Pause the activity
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so restoreListPosition can return to it.
		saveListPosition();
		// Cleared here and set again in onRetainCustomNonConfigurationInstance, which runs later
		// only when the activity is recreated for a configuration change.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each optional field shows its heading, divider and text only when the value is
			// non-empty. Otherwise all three are hidden, so no empty section remains.
			if (showingTrackInfo && trackInfoView != null) {
				String text;
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = this.getString(R.string.track_has_no_title);
					tv.setText(text);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)  {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null)  {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
					if (scLine != null) scLine.setVisibility(View.VISIBLE);
					if (scView != null) {
						scView.setText(trackInfoShoutcast);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) scHeading.setVisibility(View.GONE);
					if (scLine != null) scLine.setVisibility(View.GONE);
					if (scView != null) {
						scView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Get the scrollview
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
						// Restore the scroll position
						if (scrollView != null) {
							// The scroll position is restored in a post so it runs after the
							// description has been laid out.
							scrollView.post(new Runnable() { 
							        @Override
							        public void run() { 
							            scrollView.scrollTo(0, trackInfoScrollY); 
							        } 
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
        case 3:
            // Without a pending item there is nothing to fetch. The dialog is removed through a
            // post because removing it during prepare would act on a dialog that is still being
            // shown.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio112559$18(this));
                }
            } else
            if (item.type.isLiveStream()) {
                // A live stream whose URI matches lastBadHtml skips the fetch and shows empty info
                // at once.
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio112559$15(this, item));
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[] {item.uri});
                } else {
                    showTrackInfoDialog(item, TrackInfo2.empty());
                }
            }
            else {
                pendingItem = item;
                // Asset tracks are read from the app's assets, with the path prefixed by the
                // playlist folder. For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    // Attempt to extract metadata from file
                    MetadataLoader loader = new MetadataLoader(new Radio112559$16(this, item));
                    pendingTask = loader;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        loader.execute(new AssetFileDescriptor[] {fd});
                    } catch (final IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio112559$17(this, item));
                        }
                    }
                } else {
                    // Remote non-live tracks use the stream info task.
                    StreamInfoTask streamTask = new StreamInfoTask(new Radio112559$16(this, item));
                    pendingTask = streamTask;
                    streamTask.execute(new String[] {item.uri});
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
	 * Handle permissions request response
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes here are the menu group constants passed by requestRingtonePermission. The
		// sound is set only if the first result is a grant.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reload or expand the playlist when the activity restarts
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an expanded list is expanded again, and
        // a saved one is reloaded if at most one day old. Any other status does nothing.
        if (playlistExpandable) { 
            AdManager.refresh();
        	PlaylistStatus status = Radio112559_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Return within 1 day
    			loadPlaylistFromCache(60 * 60 * 24 * 1000);
            }
        }
    }

	/**
	 * Restore the views from saved state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resume this activity
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handle request for non-config data
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the activity state
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Keys written here must match the keys read in onCreate.
        if (pendingItem != null)
    		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing. Otherwise
		// onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Called when leaving the activity
	 */
	@Override
	protected void onUserLeaveHint() {}


	/**
	 * Binds the audio service and registers the receivers
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			// serviceBindRequested blocks a second bind between bindService and
			// onServiceConnected. onStop clears both flags after unbinding.
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", 
					null,
					this, AudioService.class);
			startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register for broadcasts
		if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
	        filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);				
		}
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Update the UI if we're playing this list
		updatePlaybackUi();
	}

	/**
	 * Called when stopping the activity
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already in progress.
		if (playlistExpandable) {
			if (!Radio112559_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling the cache task stops it from notifying an adapter that is no longer visible.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        // Clearing these references makes the next lookup find the views again. For trackTitleView
        // it also makes updatePlaybackUi rewrite the title when onStart runs.
        trackTitleView = null;
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        seekBar = null;
		// Stop refresh
		stopRefreshAnimation();
	}
    
    /**
     * Toolbar swatch ready
     * 
     * @param color The toolbar color
     * @param textColor The text color
     */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A swatch color of -1 leaves the controls' background unchanged, but the text color is
		// still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	/**
	 * Set the view's content
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Handles messages from the service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the service messages
		 * @param context The context
		 * @param intent The message sent by AudioService
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list, so other
			// playlists never change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or does not name a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText()); 
					updatePlayButtons(true);
					// In every state except Paused, the blink ticker is stopped and the time is
					// forced visible, so it cannot stay hidden halfway through a blink.
					if (progressTicker != null && currentTimeView != null) {
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					if (progressTicker != null && currentTimeView != null) {
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayButtons(false);
					// In the paused state, the time text blinks.
					if (progressTicker != null) 
						progressTicker.start();
					break;
				case Stopped:
		            if (seekBar == null) { // If not already bound to control
		                seekBar = (SeekBar) findViewById(R.id.seekbar);
		            }
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayButtons(false);
					if (progressTicker != null && currentTimeView != null) {
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// After a stop, any real track title is cleared. The no-track placeholder is
					// left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) { // If bound to control
					// The position extra is treated as seconds both for the seek bar progress and
					// for the formatted time.
					int seconds = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);
					setCurrentTime(TimeFormatter.format(seconds));
				} else {
					int seconds = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seconds));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. While the service is stopped and the
				// title already shows something other than the placeholder, new text is replaced
				// by an empty title.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here yet
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			} // if
		} // onReceive
	}
	
    /**
     * Handles messages from the audio cache service
     */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the service messages
		 * @param context The context
		 * @param intent The message sent by AudioCacheService
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do here yet
		}
	}

	
	/**
	 * Handles messages from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the service result
		 * @param context The context
		 * @param intent The message sent by SetRingtoneService
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here yet
			} else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here yet
			} // if
		} // onReceive
	}

	
	/**
	 * Handles messages from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the result
		 * @param context The context
		 * @param intent The message sent by the playlist manager
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playThis is decided before the playlist field is replaced, so it compares the
				// service's list with the list that was showing before the load.
				boolean playThis = (audioService != null) &&
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
				// Loaded and expanded lists keep the current repeat mode and start with the shuffle mode
				// from getPlaylistMode.
				Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffle = getPlaylistMode();
			    Playlist load = Radio112559_PlaylistManager.getCurrentPlaylist();
			    if (load != null) {
					playlist = load;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Save to cache immediately
					savePlaylist();
					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressTicker != null)
							progressTicker.start();
					}
			    }
			} else if ("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable cached list exists, the playlist is expanded instead.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playThis = (audioService != null) &&
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffle = getPlaylistMode();
			    Playlist expanded = Radio112559_PlaylistManager.getCurrentPlaylist();
			    if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playThis) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
			    }
				// Stop refresh
				stopRefreshAnimation();
			} else if ("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here yet
			} else if ("com.zalrabex.music90s.radio.Radio112559.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status does not name a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect, which is stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop refresh
						stopRefreshAnimation();
						break;
					default:
					}
				}
			} // if
		} // onReceive
	}

	/**
	 * Apply the theme color
	 * @param color The color to apply
	 */
	private void applyThemeColor(int color) {
		// -1 means use the toolbar theme's text color. If the theme cannot be resolved, the
		// current themeColor is kept. Because -1 is 0xFFFFFFFF, opaque white cannot be passed as
		// an explicit color.
		if (color == -1) {
			// Default to toolbar theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			themeColor = color;
		}
		themeBlendColor = themeColor; 
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeBlendColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView nowPlaying = (TextView)findViewById(R.id.track_title);
		if (nowPlaying != null)
			nowPlaying.setTextColor(themeColor);
		TextView timePlaying = (TextView)findViewById(R.id.time_current);
		if (timePlaying != null)
			timePlaying.setTextColor(themeColor);
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
    

	/**
	 * Build the now playing text
	 * @param item The playing item
	 * @return The text describing the playing item
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        // With title "Song", subtitle "Live" and artist "Band", this yields "Song (Live, Band)",
        // followed by the URI when the item allows it. Without a title the URI alone is used, and
        // a null item gives empty text. The result is always wrapped in the listening-to string.
        if (item != null && item.title != null && item.title.length() > 0) {
            String subtitle = item.album;
            String desc = item.year;
            String artist = item.artist;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            boolean hasDesc = desc != null && desc.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            if (hasSubtitle || hasDesc || hasArtist) {
                nowPlayingText = item.title + " (";
                if (hasSubtitle) {
                    nowPlayingText += subtitle;
                    if (hasDesc)
                        nowPlayingText += ", " + desc;
                    if (hasArtist)
                        nowPlayingText += ", " + artist;
                } else if (hasDesc) {
                    nowPlayingText += desc;
                    if (hasArtist)
                        nowPlayingText += ", " + artist;
                } else if (hasArtist) {
                    nowPlayingText += artist;
                }
                nowPlayingText += ")";
            } else {
                nowPlayingText = item.title;
            }
            if (item.isRemote())
                nowPlayingText += " " + item.uri;
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0)
                nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

	/**
	 * Check if this title is a new bad html
	 * @param html The title
	 * @return true if not the last bad HTML
	 */
	private boolean isNewBadHtml(String html) {
        // A null URI is never new. Otherwise any value other than lastBadHtml counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

	/**
	 * Return true if the cached file exists
	 * @param fileName The cached file name
	 * @return true if the cached file exists
	 */
	private boolean cachedFileExists(String fileName) {
		// False whenever the cache service is not bound, or the name is null or empty.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Load playlist from manager
	 * @param maxAge Max age of the cache in milliseconds
	 */
	private void loadPlaylistFromCache(long maxAge) {
		// maxAge is in milliseconds. The cache file name must match the one used by savePlaylist
		// and expandPlaylist.
		Intent serviceIntent =
			new Intent(
				"com.zalrabex.music90s.radio.Radio112559.PlaylistManager.action.LOAD",
				null,
				this,
				Radio112559_PlaylistManager.class
			);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112559_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Expand the playlist using the playlist manager
	 */
	private void expandPlaylist() {
		Intent serviceIntent =
			new Intent(
				"com.zalrabex.music90s.radio.Radio112559.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio112559_PlaylistManager.class
			);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio112559/radio_playlist_406541_432666_112559";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		// The manager's current playlist is set to a track-less shell before the service starts.
		// The tracks come from the resource IDs in the intent.
		Radio112559_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio112559_track_files);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio112559_track_titles);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio112559_track_descriptions);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio112559_track_types);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112559_playlist.json");
		// The manager saves the list itself after expanding, which is why the EXPANDED broadcast
		// handler does not call savePlaylist.
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Sync the given playlist's position and state with the service's playlist,
	 * then hand it to the service
	 * @param list The loaded playlist
	 */
	private void syncServicePlaylist(Playlist list) {
		// Hands a freshly loaded or expanded list to the service while keeping the service's
		// position and state. Callers assign the playlist field to list first, so the comparison
		// below on the field and the one on list refer to the same playlist.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					// If the service is playing a different playlist, the new list is not handed
					// over at all, so the other playback is not replaced.
					if (!serviceList.isSameAs(list)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's own index is trusted only if it still points at the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by URI. An index of -1 leaves the new list's index
					// unchanged.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state even when the service list
				// already matches.
				list.playerState = audioService.getState();
			}
			// From here on the service and the activity share the same list instance.
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Refresh the playlist
	 */
	private void refreshPlaylistView() {
		// Ensure view is available
		if (recyclerView == null) {
			return;
		}
		// If no adapter, create with new list, else set existing adapter's list
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_radio112559));
		} else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
		}
		restoreListPosition();
        if (playlist == null || audioService == null) return;
		// A requested track starts only if the service is stopped, or paused on another playlist,
		// so current playback of this list is never interrupted. The request is consumed either
		// way.
		if (autoPlayIndex >= 0) {
		    boolean playingThisList =
		    	playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || 
				(audioService.isPaused() && !playingThisList)) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
		} else if (!autoPlayFirst) {
            return;
		} else {
            boolean playingThisList =
                    playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisList)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
	}

	/**
	 * Request permission to write external storage, then set the sound
	 * @param requestCode Identifies the type of request
	 * @param trackIndex The item to set as ringtone
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// The pending code and index are stored before any dialog or permission request, because
		// the result arrives later in onRequestPermissionsResult or in the dialog listeners.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request is made only after the user confirms.
			// Any other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveListener =
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is one of the menu group constants, which
							// onRequestPermissionsResult uses to pick the sound type.
							ActivityCompat.requestPermissions(
									Radio112559.this, 
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					} // onClick
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					} // onCancel
				};
				showConfirmDialog(
					this.getString(
						R.string.file_save_permission_request
					),
					positiveListener,
					cancelListener
				);
			} else {
				ActivityCompat.requestPermissions(
					this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					requestCode);
			}
		} else {
			// Set ringtone / notification sound
			switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			} // switch
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} // if
	}

	/**
	 * Request permission to write settings
	 * @param requestCode Identifies the type of request
	 * @param trackIndex The item to set as ringtone
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		// The request is kept while the user is in the system settings screen. onActivityResult
		// resumes it only if writing settings has become possible.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener = 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the write-settings screen for this app's package. The result returns
					// with REQUEST_WRITE_SETTINGS (50), which cannot clash with the menu group
					// codes 1 to 3 used for permission requests.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			} // onClick
		};
		DialogInterface.OnCancelListener cancelListener = 
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
			this.getString(
				R.string.write_settings_permission_request
			),
			positiveListener,
			cancelListener
		);
	}

	/**
	 * Save playlist
	 */
	private void savePlaylist() {
		Intent serviceIntent = 
			new Intent(
				"com.zalrabex.music90s.radio.Radio112559.PlaylistManager.action.SAVE", 
				null, 
				this,
				Radio112559_PlaylistManager.class
			);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112559_playlist.json");
		// The list to save is passed through the manager's current playlist, so it must be set
		// before the service starts.
		Radio112559_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Get the audio preferences
	 * @return The audio preferences
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences(
			"com.zalrabex.music90s.radio.AudioActivity",
			Context.MODE_PRIVATE
		);
	}

	/**
	 * Returns the playlist shuffle mode
	 * @return The playlist mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The shuffle mode returned here comes from the activity's list, else from the service,
		// else SEQUENTIAL.
		Playlist.ShuffleMode currentMode = null;
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}

	/**
	 * Set the shuffle mode and store it in the preferences
	 * @param mode The shuffle mode
	 * @param message Optional message to show
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The mode is applied to both the activity's list and the service's list, then stored by
		// constant name. Renaming a constant changes the stored value.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode and store it in the preferences
	 * @param mode The repeat mode
	 * @param message Optional message to show
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The repeat mode is stored by constant name, as for the shuffle mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Restore the list position from the activity preferences
	 */
	private void restoreListPosition() { 
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			// Missing data scrolls to the top.
			int position = state.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}
	
	/**
	 * Save the position of the currently visible track/item
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
	    	int position =
	    			layoutManager.findFirstCompletelyVisibleItemPosition();
	    	// -1 means no item is fully visible and is stored as 0.
	    	if (position == -1)
	    		position = 0;
	    	SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
	    	if (state != null) {
	    		SharedPreferences.Editor edit = state.edit();
	    		if (edit != null) {
	    			edit.putInt("listIndex", position);
		    		if (playlist != null) {
		    	  		// Player state and current track are stored only when a playlist exists.
		    	  		// The state must not be null.
		    	  		edit.putString("playerState", playlist.playerState.name());
		    	  		edit.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
	    	  		edit.commit();
	    		}
        	}
		}
	}

	/**
	 * Start refresh animation
	 */
	private void startRefreshAnimation() {
		// If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		// starts the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Returns true if the app may write system settings
	 * @return true if system settings can be written
	 */
	private boolean canWriteSystemSettings() {
		// Below API 23 there is no runtime check for writing settings, so this returns true.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
				Settings.System.canWrite(this));
	}

	/**
	 * Show confirmation dialog
	 * @param message Confirmation message to be shown
	 * @param positiveListener Button click listener
	 * @param cancelListener Cancel listener
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener cancelListener
	) {
		// The same click listener serves the positive and negative buttons and tells them apart by
		// which.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show the track info dialog
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// The pending task and item are cleared before the post, so a recreation in between does
		// not restart the fetch.
		pendingTask = null;
		pendingItem = null;
	    if (handler != null) {
	        // Work is posted to the UI thread because the listener may be called from a background
	        // task.
	        handler.post(
	            new Runnable() {
	                @Override
	                public void run() {
	                	// The progress dialog is removed before the info dialog is shown.
	                	removeDialog(3);
	                    // Without info, the title is the item title and the stream details section
	                    // is hidden.
	                    if (info == null || info == TrackInfo2.empty()) {
	                    	trackInfoTitle = item.title;
	                    	trackInfoShoutcast = "";
	                    } else {
		                	String LINE_SEP = System.getProperty("line.separator");
		                	// With item title "Radio" and song title "Song", the title becomes
		                	// "Radio", two line separators, then "Song". An empty song title
		                	// leaves just the item title.
		                	trackInfoTitle = (info.getSongTitle().length() > 0) ?
			                		item.title + LINE_SEP + LINE_SEP +
			                        (info.getSongTitle())
			                        : item.title;
                        	// A status of 0 reads as offline, and any other value as online.
                        	String status = getString(info.status != 0?
		                			R.string.metadata_status_online :
		                				R.string.metadata_status_offline);
		                	trackInfoShoutcast = status + LINE_SEP +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEP +
		                			getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEP +
		                			getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEP +
		                			getString(R.string.metadata_bitrate, info.bitrate);
	                    }
	                	// Artist, album and year are always blank in this dialog, so their
	                	// sections stay hidden.
	                	trackInfoArtist = "";
	                	trackInfoAlbum = "";
	                	trackInfoYear = "";
	                	trackInfoDescription = item.description;
			            trackInfoScrollY = 0;
			            showingTrackInfo = true;
                        showDialog(2);
			            isNewBadHtml(item.uri);
	                }
	            }
	        );
	    }
	}

	static void showLiveTrackInfo(Radio112559 radio, AudioItem item, TrackInfo2 info) {
	    radio.showTrackInfoDialog(item, info);
	}

	static void clearTrackInfoTask(Radio112559 radio) {
	    radio.pendingTask = null;
	}

	static void clearPendingTrackInfoItem(Radio112559 radio) {
	    radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio112559 radio) {
	    radio.trackInfoScrollY = 0;
	}

	/**
	 * Update the play buttons
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// See if a track from this list is playing
		isPlaying = isPlaying && isPlayingThisPlaylist(); 
		// Play and pause are never visible together. Pause shows only while this playlist is the
		// one playing.
		boolean playVisible = !isPlaying;
		if (playButton == null) 
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { 
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Returns true if the service is playing this playlist
	 * @return true if the service's playlist is this playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// See if a track from this list is playing
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Return true if the device has a phone
	 * @return true if the device can use a ringtone, else false
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE returns
		// false.
		if ((telephonyManager != null) &&
					(telephonyManager.getPhoneType() ==
						TelephonyManager.PHONE_TYPE_NONE)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Set the current time text
	 * @param currentTime The time text
	 */
	private void setCurrentTime(String currentTime) {
		// Set the current time
		if (currentTimeView == null)
			currentTimeView =
	        	(TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
	    	currentTimeView.setText(currentTime);
	}

	/**
	 * Stop refresh animation
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu rebuild from restarting the animation.
		startProgressWhenReady = false;
	}

	/**
	 * Set the ringtone or notification sound.
	 * Note, this should only be called after permission has been granted.
	 * @param index The track index in the playlist
	 * @param type Ringtone, notification or alarm sound type
	 */
	private void setRingtoneOrSound(int index, final int type) {
		// Sounds are set only while external storage is mounted, and never for live streams. A
		// ringtone also needs a phone.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Get the selected track
		if (playlist != null) {
			// An invalid index gives a null item and the error toast.
			AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
		    		Toast.makeText(Radio112559.this,
		    			getString(R.string.unable_to_set_live_stream,
		    					getRingtoneTypeName(type)),
		    			Toast.LENGTH_LONG).show();
				} else {
					// Ringtones require a telephone service
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
				    			R.string.unable_to_set_ringtone_on_wifi, 
				    			Toast.LENGTH_LONG).show();
						return;
					}
		        	Intent intent = new Intent(Radio112559.this, SetRingtoneService.class);
		        	intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
		        	intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        	intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
		        	startService(intent);
				}
			} else {
	    		Toast.makeText(this,
	    			R.string.error_could_not_get_selected_item, 
	    			Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this,
    			R.string.error_no_playlist, 
    			Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the track title and remember it as the status text
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Return true if external storage is mounted
	 * @return true if external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
	}

	/**
	 * Return the analytics event name
	 * @return The event name
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
    /**
     * Return a ringtone type formatted as a prettyish name
     * @param type The ringtone type
     * @return Friendly name for that ringtone type
     */
    private String getRingtoneTypeName(int type) {
    	int prettyStringId = 0;
    	switch (type) {
    	case RingtoneManager.TYPE_ALARM:
    		prettyStringId = R.string.alarm_sound;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		prettyStringId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_RINGTONE:
    		prettyStringId = R.string.ringtone;
    		break;
		default:
			// Only alarm, notification and ringtone types are accepted. Any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return this.getString(prettyStringId);
    }

    /**
	 * Play the track at the given position by starting the audio service
	 * @param index The position of the clicked track in the playlist
	 */
	private void playTrack(int index) {
		// Plays the track at index through the service. Nothing is sent when the adapter has no
		// item at that index or the service is not bound, although the list's current index has
		// already been moved.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		if (a != null)
			item = (AudioItem) a.getItem(index);
		// Play the selection
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Forces updatePlaybackUi below to rewrite the title for the new track.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected updates the UI once the service is reachable.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
    	}
	}

	/**
	 * Show a toast, reusing the same toast instance
	 * @param text Alert string
	 */
	private void showToast(String text) {
		// One toast is reused, so a new message replaces the previous one instead of queuing
		// behind it.
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this,
					"",
					Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Update the now playing views if this playlist is playing
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
	        if (audioService.isActive()) {
	        	if (trackTitleView == null)
	        	{
	        		setTrackTitle(audioService.getNowPlayingText());
	        	}
	            // A position of -1 from the service is shown as "0:00".
	            int totalTime = audioService.getPosition();
	            // Set the current time
	            String currentTime = 
	            	(totalTime != -1) ? 
	            			TimeFormatter.format(totalTime) : "0:00";
	            setCurrentTime(currentTime);
	            // While playing, the progress runnable is scheduled after 1000 ms and keeps
	            // rescheduling itself each second for as long as the service reports playing.
	            if (audioService.isPlaying()) {
	            	// If media is still playing, start refresh ticker again
	                if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
	            }
	        } else {
		        // Set the current time
	            String currentTime = "0:00";
		        setCurrentTime(currentTime);
	        }
            // Update play buttons
            updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Controls progress blinks
	 */
	private BlinkController progressTicker = new BlinkController(
		new Runnable() {
			@Override
			public void run() {
				// Each tick flips the time text between visible and invisible, which makes it
				// blink while paused.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						(progressBlinkVisible) ? View.VISIBLE : View.INVISIBLE 
					);
					progressBlinkVisible = !progressBlinkVisible;
				}
			}
		}
	);

	/**
	 * Service connection to manage audio playback as the player
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // The binder holds a reference to the service object, which may be null. All uses
	        // below check for that.
	        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        serviceBound = true;
			updatePlaybackUi();
	        if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressTicker != null)
					progressTicker.start();
			}
			// Update the list
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list. If the
				// service already holds the same playlist, the activity adopts the service's
				// instance so both see the same index and state.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else
				if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null)
						a.setPlaylist(serviceList);
				}
				// A pending auto-play request is handled here when the service connects after the
				// playlist is ready. refreshPlaylistView handles the opposite order. Either path
				// consumes the request once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
	    }

		@Override
	    public void onServiceDisconnected(ComponentName name) {
	        // Only the flag is cleared here; audioService keeps its last reference until
	        // onDestroy.
	        serviceBound = false;
		}
	};

	/**
	 * Update ticker displays
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			int totalTime;
			if (seekBar != null) { // If bound to control
				totalTime = audioService.getPosition();
				// Update seek bar progress
				if (totalTime != -1) {
					seekBar.setProgress(totalTime);
					setCurrentTime(TimeFormatter.format(totalTime));
				} else {
					seekBar.setProgress(totalTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
                totalTime = audioService.getPosition();
				if (totalTime != -1) {
					setCurrentTime(TimeFormatter.format(totalTime));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

    /**
     * Service connection for the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is given its current file name and preloads this playlist's cache
            // file as soon as it connects.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio112559_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
       }
    };

}
