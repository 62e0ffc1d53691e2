/*
 * Runs a radio playlist screen. It loads or builds a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, next, previous, shuffle and repeat choices to a bound AudioService,
 * mostly as service intents. onStart binds the audio service and registers three local broadcast
 * receivers; onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them,
 * so service-driven UI updates only arrive between those two calls. Loading and expanding the
 * playlist happen in Radio112565_PlaylistManager, which answers by broadcast; the receiver then
 * swaps in the new playlist, keeps the old repeat and shuffle modes and hands it to the service.
 * Before touching playback UI, most paths check isPlayingCurrentPlaylist, because the service may
 * be playing a playlist from elsewhere.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;
import com.zalrabex.music90s.radio.Playlist.AdvanceReason;
import com.zalrabex.music90s.radio.Playlist.PlaylistSource;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;
import com.zalrabex.music90s.radio.PlaylistAdapter.ContextMenuListener;
import com.zalrabex.music90s.radio.PlaylistAdapter.TrackClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click, track click and context menu listener interfaces, so the control
 * buttons and the PlaylistAdapter call straight back into this activity.
 */
public class Radio112565 extends AndromoActivity implements View.OnClickListener, TrackClickListener, ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager; 
	/**
	 * -1 means unset; onCreate replaces it with StationNames' default index, and share text falls
	 * back to that station's name.
	 */
	int stationId = -1;
	private PlaylistManagerReceiver playlistReceiver;	
	
	private int toolbarSwatch;
	/**
	 * Last text given to setTrackTitle, saved and restored across recreation; receivers compare it
	 * with the no-track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	
	/**
	 * A pending ringtone request: type 1 is ringtone, 2 notification and 3 alarm, the same numbers
	 * used as context menu group and permission request code. Both fields are -1 when nothing is
	 * pending, and each path that finishes or abandons a request resets both.
	 */
	private int ringtoneRequestType = -1;
	private int ringtoneRequestTrack = -1;


	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cancelled and dropped in onStop, so a running pass stops between tracks once the screen is
	 * hidden.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog;
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description, saved with the instance state and
	 * reapplied when the dialog is prepared; reset to 0 when fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the info dialog's contents, written by setTrackInfo and carried
	 * through instance state under matching keys so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While set it is saved as a parcelable, and on recreation
     * it makes onCreate pass a max playlist age of 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL that isNewHtml compares against: a live stream whose URI equals it skips the network
     * fetch and shows empty info instead.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resources can be expanded by the playlist manager; this turns on the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the service and the playlist are ready;
     * whichever of onServiceConnected or refreshPlaylistView acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
	
	/**
	 * serviceBinding blocks a second bindService while one is in progress, and serviceBound turns
	 * true only once onServiceConnected runs; onStop clears both, but only when the service was
	 * bound.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean refreshProgressActive;
	/**
	 * The refresh menu item is kept only while this is true.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the info dialog is up; both of its dismiss paths clear it, and onCreate passes
	 * max age 0 to the stale load while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private PendingLoader cacheServiceHolder;


	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One toast is reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Defaults to a translucent white; applyThemeColors overwrites both colours from the toolbar
	 * theme or from the swatch contrast colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * These flags decide both which context menu entries are added and whether groups 1 to 3 act
	 * when chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the share context entry; shareAsAction pins the toolbar share item as an
	 * always-visible action instead of removing it.
	 */
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	
	/**
	 * Called when a bindService from onStart or playTrackAt completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			
			//-------------------------------
			// Recreate activity references
			//-------------------------------								
			ServiceBinder binder = (ServiceBinder)rawBinder;						
			// The service object comes out of the binder's reference; later steps null-check
			// audioService because of that.
			audioService = (AudioService)binder.serviceReference.get();	
			serviceBound = true;
			updateNowPlayingUi();

			//-------------------------------
			// Blink the current time if paused
			//-------------------------------								
			if(audioService != null && isPlayingCurrentPlaylist()) {															
				// A paused track makes the time display blink until a STATE_CHANGED broadcast
				// reports playing, preparing or stopped.
				if(audioService.getState() == PlaybackState.Paused) {						
					if(blinkTimer != null) {
						blinkTimer.start();
					}							
				}				
			}	

			//-------------------------------
			// Check if playlist has changed
			//-------------------------------								
			if(playlist != null && audioService != null) {
				
				// If the service holds a non-empty playlist that is the same as ours, the
				// service's instance is adopted so the screen and the service share one object
				// with the service's current index; with no or an empty service playlist ours is
				// handed over. A non-empty playlist from another source is left in the service
				// untouched.
				Playlist showingPlaylist = audioService.getPlaylist();
				if(showingPlaylist != null && showingPlaylist.size() != 0) {
					if(playlist.isSameAs(showingPlaylist)) {
						playlist = showingPlaylist;
						
						// Player type 3 is the same value this class sends in every PLAYER_TYPE
						// extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						  if(adapter != null) {
							  adapter.setPlaylist(showingPlaylist);
						  }					}
				}
				else {					
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}	
					
				// A track index from the launching intent takes priority over the play-first
				// request; both are consumed here so refreshPlaylistView does not start them a
				// second time.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;		
					autoPlayPending = false;
				}
				else if(autoPlayPending) {	
					playTrackAt(0);																	
					autoPlayPending = false;
				}
				
			}	
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};


	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	
	/**
	 * On connect it stores the cache service, marks it bound and points it at two cache file
	 * names; on disconnect it clears the flag and the holder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			
			//-------------------------------
			// Recreate activity references
			//-------------------------------								
			ServiceBinder binder = (ServiceBinder)rawBinder;						
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio112565_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;			
			cacheServiceHolder = null;
		}
	};

	/**
	 * Each run of this callback flips the current-time view between visible and invisible;
	 * blinkVisible holds the state applied by the next run.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);							
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);								
				}
				blinkVisible = !blinkVisible;
			} 
		}
	});

	private boolean blinkVisible = false;	

	/**
	 * Background pass over the playlist that brings AudioCacheService entries in line with the
	 * files on disk and with the audio service's playback state. doInBackground reads the
	 * activity's fields on a worker thread and returns a Boolean that tells onPostExecute whether
	 * the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the pass reads; doInBackground dereferences it, so
		 * it has to be set before execute.
		 */
		Radio112565 activity;

		// 
		// Check the cache for each item and update if necessary
		//
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			if(activity.playlist != null && activity.audioCacheService != null) {

				// When not connected, each cached-file check counts as missing, so cached flags
				// are cleared and permanent downloads fall back to NONE.
				boolean cacheEnabled = NetworkState.isConnected();
				boolean autoCacheEnabled = NetworkState.isDownloadAllowed();

				if(activity.audioService != null) {

					// The playback-state part of the pass applies only when this screen's playlist
					// is the one the service is playing.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem = null;
					if(isCurrentPlaylist) {
						//----------------------------------------------------
						// Get the currently playing track
						//----------------------------------------------------
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// Comparisons use AudioItem.empty() when the service plays another
						// playlist; the PLAYING and STREAMING cleanup below checks
						// isCurrentPlaylist as well, so it does not rest on that comparison alone.
						currentItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {

						// onStop cancels the task, and the check stops the loop before the next
						// track.
						if(isCancelled()) {
							break;
						}

						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if(trackItem != null) {

							String trackFileName = trackItem.uri;

							//----------------------------------------------------
							// Update the track cache state to reflect what's read
							// from the file system
							//----------------------------------------------------
							boolean sameAsCurrent = trackItem.isSameAs(currentItem);

							// Only tracks the cache service knows are reconciled; the cached flag
							// marks a temporary copy, otherwise a DOWNLOADED state marks a
							// permanent one.
							if(activity.audioCacheService.hasItem(trackFileName)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFileName);

								// A temporary copy whose file is gone, or any copy while offline,
								// loses its cached flag.
								if(cacheItem.cached) {
									//===================================================
									// Temporary file
									//===================================================
									boolean cachedFileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

									if(!cachedFileExists) {
										activity.audioCacheService.setItemFlag(trackFileName, false);
										changed = true;
									}
								}
								else {
									//===================================================
									// Permanent file
									//===================================================
									if(cacheItem.state == CacheState.DOWNLOADED) {

										// A permanent download is flagged as cached when its file
										// exists, or reset to NONE when it does not; either way
										// the row is marked for redraw.
										boolean cachedFileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

										if(!cachedFileExists) {
											activity.audioCacheService.setItemStatus(trackFileName, CacheState.NONE);
										}
										else {
											activity.audioCacheService.setItemFlag(trackFileName, true);
										}

										changed = true;
									}
								}

								CacheState cacheState = cacheItem.state;

								// QUEUED items start downloading when automatic download is
								// allowed, except live streams and items that are not
								// downloadable.
								if(autoCacheEnabled && cacheState == CacheState.QUEUED) {
									if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(trackItem.uri);
									}
								}
								else if(cacheState == CacheState.PLAYING 
										|| cacheState == CacheState.STREAMING) {

									// A track still marked PLAYING or STREAMING that the service
									// is not on (or that belongs to another playlist) is set to
									// STOPPED.
									if(!isCurrentPlaylist || !sameAsCurrent) {
										activity.audioCacheService.setItemStatus(trackFileName, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							//----------------------------------------------------
							// Update the cache state to match the current player
							// conditions
							//----------------------------------------------------
							if(isCurrentPlaylist && sameAsCurrent) {

								// For the track the service is on, the live state is copied:
								// STREAMING or PLAYING while playing, PAUSED while paused; a
								// stopped player leaves the state set above.
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackFileName, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(trackFileName, CacheState.PLAYING);
									}
									changed = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(trackFileName, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {

					// With no bound audio service only the file-existence checks run, and playback
					// states are left alone.
					int trackCount = activity.playlist.size();

					for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {

						if(isCancelled()) {
							break;
						}

						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if(trackItem != null) {

							String trackFileName = trackItem.uri;

							if(activity.audioCacheService.hasItem(trackFileName)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFileName);

								if(cacheItem.cached) {
									// A temporary file that is still there needs no change, so
									// continue skips setting changed.
									if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackFileName, false);
								}
								else {
									// Items that are neither flagged cached nor DOWNLOADED need no
									// change.
									if(cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}

									if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackFileName, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackFileName, CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
			// back.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object rawResult) {		
			Boolean rawBoolResult = (Boolean)rawResult;
			// The list is redrawn only when something changed and onStop has not cancelled the
			// task.
			if(!isCancelled() && rawBoolResult) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}			

		}
	};

	/**
	 * Created with the no-argument constructor while the activity is built, so posted work runs on
	 * that thread's looper; the info paths use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls. Each broadcast is ignored while the
	 * service plays a different playlist, so playback started elsewhere does not change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {

				String stateValue = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				int audioPlayerType = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is missing or is not a constant name.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch(state) {
				case Stopped: 
					// Looked up again on demand because onStop drops the reference.
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");					
					updatePlayPauseButtons(false);

					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The no-track message is left in place; any other title is blanked on stop.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// Playing and preparing both show the pause button, stop the blink and leave
					// the time visible.
					updateNowPlayingUi();
					updatePlayPauseButtons(true);

					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if(blinkTimer != null) {
						blinkTimer.start();
					}												
					break;		

				case Preparing:
					if(audioService != null) {
						// While preparing, the title shows the service's now-playing text and the
						// seek bar and time restart at zero.
						setTrackTitle(audioService.getNowPlayingText());	
					}

					updatePlayPauseButtons(true);

					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}										

				// Redraws the rows so each one's state follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) { 
				// The SEEK_POSITION extra feeds both the seek bar, when present, and the formatted
				// time; a missing extra reads as 0 and shows as the start position.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string; when the service is stopped a real title
				// is replaced by "" unless the status already shows the no-track message.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} 

				setTrackTitle(text);
			}
			else if("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Track title is set when the now playing text changes
			}
			else if("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if(error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	/**
	 * Receives the ringtone service's success and error broadcasts that onStart registers it for.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's load, expand, save and error broadcasts registered in
	 * onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Whether the service's playlist is ours (or it has none) is decided before the
				// swap, because the check has to compare against the old playlist.
				boolean audioServicePlaylistIsOurs = false;
				
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						audioServicePlaylistIsOurs = true;
					}
				}			
				
				// Repeat and shuffle modes are taken from the outgoing playlist and put on the
				// loaded one, so a reload keeps the user's choices.
				RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the result over through a static getter; a null result leaves
				// the current playlist and UI as they are.
				Playlist newPlaylist = Radio112565_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					
					playlist = newPlaylist;	
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track selected in the new playlist
					syncServicePlaylist(playlist);

					// Binds or refreshes the adapter, restores the saved scroll and may start a
					// pending auto-play.
					refreshPlaylistView();
					// Writes the loaded playlist back through the manager, now carrying the
					// restored modes.
					savePlaylist();
					
					if(audioServicePlaylistIsOurs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					if(audioService != null && isPlayingCurrentPlaylist()) {															
						if(audioService.getState() == PlaybackState.Paused) {						
							if(blinkTimer != null) {
								blinkTimer.start();
							}							
						}				
					}
				}
			}
			else if("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
				// We have no saved playlist so expand one instead
				expandPlaylist();
			}
			else if("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Same swap as for a load, except there is no save here, because expandPlaylist
				// asks the manager to save after expanding.
				boolean audioServicePlaylistIsOurs = false;
				
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						audioServicePlaylistIsOurs = true;
					}
				}	
				
				RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio112565_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {			
					playlist = newPlaylist;			
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track selected in the new playlist
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if(audioServicePlaylistIsOurs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}	
				}

				// Ends the spinner that expandPlaylist started, even when no playlist came back.
				stopRefreshAnimation();
			}
			else if("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for an unknown name; of the error statuses, only
				// ERROR_EXPANDING stops the spinner.
				String playlistStatus = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if(playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		//----------------------------------------------------
		// Returning from the write settings screen: if the
		//   permission was granted, continue the pending request
		//----------------------------------------------------
		switch(requestCode) {

		// Request 50 comes from the write-settings screen that showWriteSettingsDialog opens. If
		// access is now granted, the stored request moves on to the storage permission step;
		// otherwise it is dropped.
		case 50:

			//----------------------------------------------------
			// Make sure the user has enabled our permission
			//----------------------------------------------------
			if(canWriteSettings()) {
				if(ringtoneRequestType != -1 && ringtoneRequestTrack != -1) {
					checkStoragePermissionAndSet(ringtoneRequestType, ringtoneRequestTrack);
				}
			}
			else {
				ringtoneRequestType = -1;
				ringtoneRequestTrack = -1;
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

	@Override
	public void onClick(View v) {

		if(v != null) {
			int viewId = v.getId();

			if(viewId == R.id.play) {

				if(audioService != null) {

					// The screen's playlist is handed to the service before the play intent, which
					// starts at the playlist's current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);																			

					startService(audioIntent);

					String action = getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause) {

				if(audioService != null) {
					// Pause and stop only send the service's own action intents; the UI changes
					// when the state broadcast comes back.
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);					

				}
			}
			else if(viewId == R.id.stop) {

				if(audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);					

				}
			}
			else if(viewId == R.id.prev) {	

				// When the service plays this playlist, previous and next go through the service.
				// Otherwise only the selection moves in the local playlist and the list is
				// redrawn; no audio starts.
				if(isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());				
					startService(audioIntent);
				}
				else {															
					if(playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}				
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next) {	

				if(isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());				
					startService(audioIntent);
				}
				else {						
					if(playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}					
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if(viewId == R.id.indicator_shuffle) {

				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL, with a toast for the new state.
				ShuffleMode mode = getPlaylistMode();	
				if(mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}


			}

			else if(viewId == R.id.indicator_repeat) {

				// Each press steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
				// to OFF, saving the new mode and showing a toast.
				RepeatMode mode = Playlist.repeatModeOf(playlist);

				switch(mode) {

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:					
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));	
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;	

				default:
					break;
				}



			}


		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		// The menu item id carries the playlist index and the group id the action, as
		// onCreateTrackContextMenu adds them (index as item id, action as group). Unknown groups
		// and id -1 go to the superclass; each handled case returns true.
		if(index != -1) {						

			int menuGroup = item.getGroupId();
			switch(menuGroup) {

			//----------------------------------
			// Set Ringtone
			//----------------------------------
			case 1: if(ringtoneAllowed) {

				//----------------------------------
				// This is a privileged action
				//----------------------------------
				if(canWriteSettings()) {
					// With write-settings access the request goes straight to the storage
					// permission step; otherwise the dialog stores it and onActivityResult resumes
					// it.
					checkStoragePermissionAndSet(1, index);
				}
				else {
					showWriteSettingsDialog(1, index);
				}
			}
			break;			

			//----------------------------------
			// Set Notification Sound
			//----------------------------------
			case 2: if(notificationAllowed) {

				//----------------------------------
				// This is a privileged action
				//----------------------------------
				if(canWriteSettings()) {
					checkStoragePermissionAndSet(2, index);
				}
				else {
					showWriteSettingsDialog(2, index);
				}
			}
			break;

			//----------------------------------
			// Set Alarm Sound
			//----------------------------------
			case 3: if(alarmAllowed) {

				//----------------------------------
				// This is a privileged action
				//----------------------------------
				if(canWriteSettings()) {
					checkStoragePermissionAndSet(3, index);
				}
				else {
					showWriteSettingsDialog(3, index);
				}
			}
			break;

			//----------------------------------
			// Share Audio
			//----------------------------------
			case 4: if(shareAllowed) {
				// Shares the chosen track's description as plain text through the system chooser;
				// the station name is used when the text comes back empty.
				Intent intent = null;

				if(playlist != null) {
					AudioItem track = playlist.getItem(index);

					if(track != null) {
						
						String text = buildNowPlayingText(track);
						
						// At least give the radio name						
						if(text.length() == 0) {										
							String stationName = StationNames.getName(this, stationId);								
							text = getString(R.string.listening_to, stationName);									
						}	
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");			
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}

				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				//----------------------------------
				// Share the item
				//----------------------------------
				if(intent != null) {
					startActivity(intent);		
				}
			}
			break;			


			//----------------------------------
			// Item Info
			//----------------------------------
			case 6: 
			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the info
			// fetch for it.
			if(playlist != null) {
				AudioItem listItem = playlist.getItem(index);

				if(listItem != null) {
					trackInfoItem = listItem;
					showDialog(3);					
				}
			}
			break;

			//----------------------------------
			// Play
			//----------------------------------
			case 15:
			case 14: {						
				// Groups 14 and 15 both play the chosen index.
				playTrackAt(index);	

				String action = getEventName();	
				
				getActivityTitleForAnalytics();
			}			
			break;

			//----------------------------------
			// Pause Playback
			//----------------------------------
			case 16: {

				if(audioService != null) {
					if(playlist != null) {

						// Pause and stop act only when this playlist is the service's and the
						// chosen index is its current track; on other rows they do nothing.
						boolean inCurrentPlaylist = false;						
						if(playlist.isSameAs(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(index)) {
								inCurrentPlaylist = true;
							}
						}							
						
						if(inCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(audioIntent);	
						}
					}
				}				
			}
			break;

			//----------------------------------
			// Stop Playback 
			//----------------------------------								 
			case 17: {

				if(audioService != null) {
					if(playlist != null) {
						
						boolean inCurrentPlaylist = false;						
						if(playlist.isSameAs(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(index)) {
								inCurrentPlaylist = true;
							}
						}
						
						if(inCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
				}
			}
			break;

			//----------------------------------
			// Remove from Cache
			//----------------------------------								 
			case 18: {

				if(audioService != null) {
					if(playlist != null) {
						
						boolean inCurrentPlaylist = false;						
						if(playlist.isSameAs(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(index)) {
								inCurrentPlaylist = true;
							}
						}										
						
						boolean modified = false;
						
						// Removing from cache stops playback first when the row is the track being
						// played, then sets the item's cached size to 0 through the cache service,
						// if bound.
						if(inCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if(audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(index), 0);
							}
							modified = true;
						} 
						else if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							modified = true;
						}
						
						if(modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
			break;

			//----------------------------------
			// Download and play
			//----------------------------------
			case 11: {

				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(index);

					if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

						// Download then play: a PLAY intent for the chosen index is wrapped in a
						// PendingIntent that the cache service fires once the file is in. A second
						// PendingIntent reloads the saved playlist JSON.
						int requestId = IdGenerator.nextId();

						//----------------------------------------
						// Create the intent for the service to call
						//   when the file has been downloaded
						//----------------------------------------
						Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);							
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

						if(playlist != null) {
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
						}
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio112565_PlaylistManager.getActionPrefix());

						String trackTitle = trackItem.title;

						if(trackTitle != null && !trackTitle.isEmpty()) {
							downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);	
						}					

						Intent downloadPlaylistIntent = Radio112565_PlaylistManager.createLoadIntent(this, "Radio112565_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator, so
						// PendingIntent matching treats them as distinct rather than reusing or
						// overwriting one another's extras.
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), downloadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, downloadIntent, 0);

						if(pendingIntent != null) {

							//----------------------------------
							// Queue or start the download
							//----------------------------------
							if(audioCacheService != null) {
								// When bound, the cache service is called directly; otherwise a
								// DOWNLOAD intent starts AudioCacheService with the same URI,
								// autoplay flag and pending intent.
								audioCacheService.download(trackItem.uri, false, true, pendingIntent);
							}
							else {
								
								Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								
								startService(cacheIntent);
							}

							String action = getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			//----------------------------------
			// Download
			//----------------------------------
			case 12: {						

				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(index);

					if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						Intent service = null;

						if(audioCacheService != null) {		
							// Plain download with autoplay off; live streams and items that are
							// not downloadable are skipped.
							audioCacheService.downloadFile(trackItem.uri);
						}
						else {
							service = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);												
							service.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
							service.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
						}
						
						if(service != null) {
							startService(service);
						}
					}
				}
			}
			break;			

			case 13: {						

				if(playlist != null) {
					if(audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(index);

						if(trackItem != null) {
							// Cancelling a download needs the bound cache service; with it unbound
							// the choice does nothing.
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
				}
			}
			break;

			//----------------------------------
			// Delete
			//----------------------------------								 
			case 19: 					
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(index);

					if(trackItem != null) {
						// Deletes the cached file either through the bound service or, when
						// unbound, by starting AudioCacheService with a DELETE intent.
						if(audioCacheService == null) {
							Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);												
							cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;

				//----------------------------------
				default:
					return super.onContextItemSelected(item);

			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112565_activity_title);

		//----------------------------------------------------
		// The controls layout file uses a ViewStub so create it.
		//----------------------------------------------------
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are a ViewStub inflated with the radio controls layout; NO_ID keeps the
		// inflated root's own id instead of replacing it.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);				
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {

				stub.setVisibility(View.GONE);
			}
		}	

		// Buttons are looked up once here; updatePlayPauseButtons repeats the lookup if they are
		// still null.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Later code calls recyclerView methods without null checks, so the layout has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this); 
		recyclerView.setLayoutManager(layoutManager);

		if(stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean gettingItemInfo = false;
		
		// Restores the dialog, status and refresh-action state written by onSaveInstanceState,
		// using the same keys.
		if(savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");	
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 					

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				gettingItemInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			// An auto-play index is read only on a fresh launch, not when the activity is
			// recreated.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		//----------------------------------------------------
		// Load the saved playlist, or build one from the
		//   track resources
		//----------------------------------------------------
		if(!Radio112565_PlaylistManager.isLoadingOrExpanding(this)) {

			// When the manager is idle, expandable resources start an asynchronous load whose
			// result arrives at PlaylistManagerReceiver; otherwise the playlist is built straight
			// from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112565_track_types, R.array.Radio112565_track_files);	
			if(playlistExpandable) {
				needRefreshAction = true;
				
				// 1000*60*60*24 = 86,400,000 ms, one day; while the info dialog is up or an info
				// fetch is pending, 0 is passed instead.
				long maxPlaylistAge = (!showingTrackInfo && !gettingItemInfo) ? 1000 * 60 * 60 * 24 : 0; 
				loadPlaylistIfStale(maxPlaylistAge);
			}		
			else {
				// Non-expandable path: tracks are added from the file, title, description and type
				// arrays, with automatic source, the current shuffle mode and repeat off.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				  expander.path = "Radio112565/radio_playlist_406541_432666_112565";

				  Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio112565_track_files, R.array.Radio112565_track_titles, R.array.Radio112565_track_descriptions, R.array.Radio112565_track_types);
				  trackExpander.source = PlaylistSource.AUTOMATIC;
				  trackExpander.shuffleMode = getPlaylistMode();
				  trackExpander.repeatMode = RepeatMode.OFF;
				  trackExpander.ownerClassName = getClass().getName();
				  this.playlist = trackExpander.build();
				  refreshPlaylistView();
			}
		}
		else {
			
			// While the manager is busy, a fresh start works out the expandable flag again, a
			// recreation keeps the restored one, and the spinner resumes if an expansion is
			// running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112565_track_types, R.array.Radio112565_track_files);
				needRefreshAction = playlistExpandable;
			}			
			
			if(Radio112565_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();				
			}
		}


		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();            
		if(display != null) {
			displayRotation = display.getRotation();   
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while
		// info loads; both are managed dialogs, so onPrepareDialog fills them on each showDialog.
		switch (id) {			

		//----------------------
		case 2: {         	
			//----------------------
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// OK and cancel both clear showingTrackInfo, so a recreated activity does not show the
			// dialog again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();			
		}
		break;	

		//---------------------
		case 3: {
			//---------------------
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch, drops the pending item and
					// removes dialog 3, so the next request builds it afresh.
					if(trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		//----------------------------------------------------
		// Show the share button?
		//----------------------------------------------------
		if(shareAsAction) {
			// When pinned, the share item is shown as an always-visible action with the share
			// icon; otherwise it is removed from the menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				

				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);	
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		//----------------------------------------------------
		// Show the refresh button?
		//----------------------------------------------------
		if(needRefreshAction) {

			// Keeps the refresh item for the spinner calls; a spinner requested earlier is started
			// now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);	

			if(refreshProgressActive) {
				startRefreshAnimation();
			}						
		}
		else {
			// The reference is cleared with the item so the spinner calls fall back to the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// Cancels any info fetch and drops the service reference before the activity goes away.
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean handled = false;

		// Shuffle items leave handled false, so the superclass also gets them; the other cases
		// mark the item handled.
		switch (item.getItemId()) {

		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE; 
			setPlaylistMode(mode, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL; 
			setPlaylistMode(mode, null);
			break;
		}		

		case R.id.repeat_mode_off: {
			if(playlist != null) {
				RepeatMode mode = RepeatMode.OFF; 
				setRepeatMode(mode, null);
				handled = true;
			}				
			break;
		}

		case R.id.repeat_mode_single: {
			if(playlist != null) {
				RepeatMode mode = RepeatMode.ONE_TRACK;  
				setRepeatMode(mode, null);
				handled = true;
			}  
			break;
		}

		case R.id.repeat_mode_all: {
			if(playlist != null) {
				RepeatMode mode = RepeatMode.ALL_TRACKS;  
				setRepeatMode(mode, null);
				handled = true;
			}  
			break;
		}

		case R.id.refresh: {			

			// Scroll position and player state are saved before the expansion replaces the
			// playlist.
			savePlaylistState();			
			expandPlaylist();
			
			String action = getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.stop: {
			
			if(audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			
			handled = true;
			break;
		}

		case R.id.share: {		

			String text = "";

			// Share text: with an active service, its now-playing text wrapped in the listening-to
			// string, plus the stream URI for remote items, e.g. title T and URI U give
			// listening-to(T) + " " + U. The no-track text counts as empty.
			if(audioService != null && audioService.isActive()) {
				text = audioService.getNowPlayingText();
				if(text == null 
						|| text.length() == 0
						|| text.equals(getString(R.string.no_track))) {

					text = "";
				}
				else {
					text = getString(R.string.listening_to, text);
				}					

				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()) {
					if(text.length() > 0) {
						text += " ";
					}

					text += currentItem.uri;
				}
			
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {			
				// Without an active service, the selected track's description is used.
				text = buildNowPlayingText(playlist.getCurrentItem());						
			}

			// At least give the radio name
			if(text.length() == 0) {						
				// If nothing produced text, the station name fills the listening-to string.
				String stationName = StationNames.getName(this, stationId);							
				text = getString(R.string.listening_to, stationName);									
			}	

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");			
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			
			handled = true;
			break;
		}	

		default:
			break;
		} 

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll row, player state and current index each time the screen is paused.
		savePlaylistState();

		retainingInstance = false;							
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields; for artist, album, year, station
		// statistics and description, the heading, divider and text are hidden together when the
		// value is empty.
		switch (id) {			

		//----------------------
		case 2: {    
			//----------------------
			if(showingTrackInfo && trackInfoView != null) {

				//----------------------
				// Title
				//----------------------
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// A missing or empty title shows the no-title string.
					String title = getString(R.string.track_has_no_title);
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}


				//----------------------
				// Artist
				//----------------------
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}									
				}
				else {	
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}							

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}							

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}							
				}												


				//----------------------
				// Album
				//----------------------
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}									
				}
				else {												
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}							

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}							

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}							
				}

				//----------------------
				// Year
				//----------------------
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {

					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}									
				}
				else {												
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}							

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}							

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}							
				}


				//----------------------
				// Shoutcast
				//----------------------
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}									
				}
				else {												
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}							

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}							

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}							
				}

				//----------------------
				// Description
				//----------------------
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out its text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override 
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);  
								}
							});
						}									
					}									
				}
				else {												
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}							

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}							
				}
			}
		}

		break;	

		//---------------------
		case 3:
		//---------------------
		if(trackInfoItem != null) {																	

			final AudioItem item = trackInfoItem;

			// Live streams fetch station information unless their URL equals lastBadHtml, in which
			// case empty info is shown at once.
			if(item.type.isLiveStream()) {

				if(isNewHtml(item.uri)) {

					trackInfoItem = item;

					StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio112565$15(this, item));					
					// The task is stored before it runs, so the progress dialog's cancel can reach
					// it.
					trackInfoLoader = streamInfoTask; 								    						
					streamInfoTask.execute(item.uri);
					return;
				}

				showTrackInfo(item, TrackInfo2.empty());
				return;
			}

			trackInfoItem = item;			

			// Assets are read through a file descriptor opened from the app's assets, under the
			// playlist folder when one is set, e.g. folder "music" and URI "a.mp3" open
			// "music/a.mp3".
			if(item.isAsset()) {

				MetadataLoader metadataLoader = new MetadataLoader(new Radio112565$16(this, item));					
				trackInfoLoader = metadataLoader; 

				try {
					String fullPathAndFileName = item.uri;
					if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
						fullPathAndFileName = playlist.folder + "/" + fullPathAndFileName;
					}						

					AssetFileDescriptor afd = getAssets().openFd(fullPathAndFileName);

					metadataLoader.execute(afd);

					return;
				} catch (IOException e) {					
					e.printStackTrace();

					// When the asset cannot be opened, the pending fetch is cleared and a callback
					// is posted to the handler.
					trackInfoLoader = null;
					trackInfoItem = null;

					if(handler != null) {
						handler.post(new Radio112565$17(this, item));
					}	

					return;
				}				               	
			}

			// Other items have their URI read by a stream info task.
			StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio112565$16(this, item));					
			trackInfoLoader = streamInfoTask; 								    						
			streamInfoTask.execute(item.uri);
			return;
		}
		else {
			// With no pending item, a callback is posted to the handler.
			if(handler != null) {
				handler.post(new Radio112565$18(this));
			}																				
		}
		break;
		}		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}   

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the ringtone types 1 to 3, as checkStoragePermissionAndSet passes
		// them; a granted result sets the stored track for that type.
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // Permission was granted
				setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_RINGTONE); 
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // Permission was granted
				setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_NOTIFICATION); 
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // Permission was granted
				setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_ALARM); 
			}
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after each result, granted or not.
		ringtoneRequestType = -1; 
		ringtoneRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED one reloads if older than one day (86,400,000 ms).
		if(playlistExpandable) {
			AdManager.refresh();			

			// Expand the playlist again, or reload the saved one if stale
			PlaylistStatus status = Radio112565_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();	
			}		
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(1000 * 60 * 60 * 24);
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
		// Flags that the activity is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}     

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// A pending info item is saved so onCreate can see the fetch and skip the one-day reload.
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// The key must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml); 

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is stored, and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		//---------------------------------------------------
		// Start the audio service if not already started
		//---------------------------------------------------
		if(!serviceBound && !serviceBinding) {

			// The START intent also creates the service if needed (BIND_AUTO_CREATE);
			// serviceBinding stops another bind until onServiceConnected sets serviceBound.
			serviceBinding = true;	

			Intent audioIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);	
		}

		// Each receiver is created and registered only if onStop has cleared it, so repeated
		// starts do not register a receiver twice.
		if(audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");				
			ringtoneIntentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_LOADED");				
			playlistIntentFilter.addAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Brings the controls up to date right away instead of waiting for the next broadcast.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved only when the manager is not already saving or expanding, to keep
		// two writes from running together.
		if(playlistExpandable) {
			if(!Radio112565_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();	
			}			
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}		

		//-------------------------------
		// Unbind from audio service if
		// bound
		//-------------------------------						
		if(serviceBound) {						
			// Unbinding happens only after a completed bind; the flags are reset so the next
			// onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;			
			serviceBinding = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;	
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;	
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;	
		}

		// View references are dropped and the progress ticker is removed from the time view, so a
		// hidden screen is not updated every second.
		trackTitleView = null; 
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int contrastSwatch) {

		// -1 means no swatch; otherwise the colour is stored and painted behind the music
		// controls.
		if(swatch != -1) {

			toolbarSwatch = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}

		// The contrast swatch becomes the text and icon colour, and -1 falls back to the theme.
		applyThemeColors(contrastSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onTrackClick(int position) {

		// Negative positions are ignored.
		if(position < 0) {
			return;
		}

		playTrackAt(position);


		String action = getEventName();	
		getActivityTitleForAnalytics();

	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		// Entries are added only for a valid index: item info when the row has an item, then
		// ringtone (phones only), notification, alarm and share as the flags allow; each uses the
		// position as item id and the action as group.
		if(playlist != null) {

			if(playlist.isValidIndex(position)) {

				AudioItem item = playlist.getItem(position);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);	
				}										   

				//--------------------------------------------
				// Ringtone
				//--------------------------------------------
				if(ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				//--------------------------------------------
				// Notification Sound
				//--------------------------------------------
				if(notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}				

				//--------------------------------------------
				// Alarm Sound
				//--------------------------------------------
				if(alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				//----------------------------------
				// Share
				//----------------------------------
				if(shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}	
		}						
	}

	@Override
	protected String getActivityTitleForAnalytics() {		
		// Analytics identify this screen by its title string and the type "Radio".
		return getString(R.string.Radio112565_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		
		// Builds share text from title, album, artist and year, e.g. title T, artist A, year 1995
		// gives "T (A, 1995)", and with album B it gives "T (B, A, 1995)". Remote items get their
		// URI appended; with no title the URI alone is used. The result is always wrapped in the
		// listening-to string.
		String nowPlaying = "";
		 
		if(audioItem != null) {
			String trackItemTitle = audioItem.title;
			if(trackItemTitle != null && trackItemTitle.length() > 0) {
				
				String trackItemAlbum = audioItem.album;
				String trackItemArtist = audioItem.artist;
				String trackItemYear = audioItem.year;
				
				boolean trackItemAlbumHasText = (trackItemAlbum != null && trackItemAlbum.length() > 0); 
				boolean trackItemArtistHasText = (trackItemArtist != null && trackItemArtist.length() > 0);
				boolean trackItemYearHasText = (trackItemYear != null && trackItemYear.length() > 0);
				
				if(trackItemAlbumHasText || trackItemArtistHasText || trackItemYearHasText) {

					trackItemTitle += " (";

					if(trackItemAlbumHasText) {										
						trackItemTitle += trackItemAlbum;
						
						if(trackItemArtistHasText) {
							trackItemTitle += ", " + trackItemArtist;
						}
						
						if(trackItemYearHasText) {
							trackItemTitle += ", " + trackItemYear;
						}
					}
					else if(trackItemArtistHasText) {											
						trackItemTitle += trackItemArtist;
						
						if(trackItemYearHasText) {
							trackItemTitle += ", " + trackItemYear;
						}
					}
					else if(trackItemYearHasText) {											
						trackItemTitle += trackItemYear;
					}

					trackItemTitle += ")";
				}	

				if(audioItem.isRemote()) {
					
					if(trackItemTitle.length() > 0) {
						trackItemTitle += " ";
					}
					
					trackItemTitle += audioItem.uri;
				}

				nowPlaying = trackItemTitle;
			}
			else {
				
				String fullPathAndFileName = audioItem.uri;
				if(fullPathAndFileName != null) {
					if(fullPathAndFileName.length() > 0) {
						nowPlaying = audioItem.uri;			
					}
				}
			}
		}
		
		String text = getString(R.string.listening_to, nowPlaying);
		return text;
	}
	
	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a special permission in API 23, checked with
		// Settings.System.canWrite; older versions report access.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private void checkStoragePermissionAndSet(int ringtoneType, int track) {

		// The request is stored first, because the answer comes back later through the dialog or
		// onRequestPermissionsResult.
		ringtoneRequestType = ringtoneType; 
		ringtoneRequestTrack = track;

		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permission != PackageManager.PERMISSION_GRANTED) {

			// When the system asks for a rationale, a confirm dialog is shown first; otherwise the
			// permission is requested at once with the ringtone type as request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String confirmTitle = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Using the type as request code lets onRequestPermissionsResult pick
							// ringtone, notification or alarm.
							ActivityCompat.requestPermissions(Radio112565.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequestType);				                   
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							ringtoneRequestType = -1;
							ringtoneRequestTrack = -1;
							break;

						default:
							ringtoneRequestType = -1;
							ringtoneRequestTrack = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {        
					@Override
					public final void onCancel(DialogInterface dialog) {                
						ringtoneRequestType = -1;
						ringtoneRequestTrack = -1;            
					}
				};

				showConfirmDialog(confirmTitle, positiveButtonListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {  // Permission has already been granted
			// With permission already granted, the type maps to the matching RingtoneManager type
			// and the request is cleared right away.
			switch(ringtoneType) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE); 
				break;
			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION); 
				break;
			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM); 
				break;
			default:
				break;
			}

			ringtoneRequestType = -1;
			ringtoneRequestTrack = -1;
		}
	}

	private void expandPlaylist() {
		
		// The manager builds the expanded playlist. The activity first publishes a playlist with
		// the radio path, automatic source, current shuffle mode and repeat off, then sends the
		// resource array ids, file name and a save-after-expanding flag. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR broadcast stops it.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112565_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		  expander.path = "Radio112565/radio_playlist_406541_432666_112565";
		  expander.source = PlaylistSource.AUTOMATIC;
		  expander.shuffleMode = getPlaylistMode();
		  expander.repeatMode = RepeatMode.OFF;
		  expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		
		Radio112565_PlaylistManager.setCurrentPlaylist(newPlaylist);		

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112565_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112565_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112565_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112565_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112565_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
				
		startRefreshAnimation();		
	}

	private void refreshPlaylistView() {

		// Creates the adapter the first time and only swaps its playlist afterwards, then restores
		// the saved scroll row.
		if(recyclerView == null) {
			return;
		}
		
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112565));							
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			  if(adapter != null) {
				  adapter.setPlaylist(playlist);
			  }
		}

		restoreScrollPosition();

		//-------------------------------
		// Start playing the requested or first track, if we were
		// called to do so
		//-------------------------------
		if(playlist != null && audioService != null) {

			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so a track already playing is not restarted.
			if(autoPlayTrack >= 0) {

				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if((audioService.isStopped()) 
						|| (audioService.isPaused() && !sameAsCurrent)) {							

					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {							
				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());							
				if(audioService.isStopped() 
						|| (audioService.isPaused() && !sameAsCurrent)) {									
					playTrackAt(0);
				}									
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}	

	private void loadPlaylistIfStale(long maxPlaylistAge) {
		// The manager loads the saved JSON file and decides by the given age in milliseconds; the
		// answer arrives as a loaded or not-loaded broadcast.
		Intent audioIntent = new Intent("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.LOAD", null, this, Radio112565_PlaylistManager.class);
		audioIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112565_playlist.json");			
		audioIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(audioIntent);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAudioPreferences() {
		// Private preferences that hold the PLAYLIST_MODE and REPEAT_MODE choices.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	private String getRingtoneTypeLabel(int type) {
		String label = null;

		// Maps a RingtoneManager type to its label string; any other type throws
		// IllegalArgumentException.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: 
			label = getString(R.string.ringtone);
			break;	
		case RingtoneManager.TYPE_NOTIFICATION: 
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM: 
			label =  getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	private ShuffleMode getPlaylistMode() {

		// Shuffle mode comes from the screen's playlist, then from the service, else SEQUENTIAL.
		ShuffleMode mode = null;

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}							
		}   

		return mode;
	}

	private boolean isPlayingCurrentPlaylist() {

		// True only when a service is bound and this screen's playlist is the same as the
		// service's.
		if(audioService != null) {
			if(playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}	

		return false;
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False without a bound cache service or a file name; otherwise checks that the service's
		// path for the name exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void applyThemeColors(int textColor) {		

		//------------------------------------
		// Text colors
		//------------------------------------
		if(textColor == -1) {			
			// -1 means take the text colour from the toolbar theme; if the theme id is 0, the
			// previous textColor is kept.
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {					
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.textColor = textColor;
			}
		}
		else {			
			this.textColor = textColor;			
		}

		//------------------------------------
		// A lighter color
		//------------------------------------
		secondaryColor = this.textColor;
		// The secondary colour starts as the text colour and becomes the theme's accent when the
		// toolbar theme resolves.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0) {				
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
		// coloured with the same value.
		ImageView circle = (ImageView)findViewById(R.id.play);
		if(circle != null) {
			circle.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); 
		}

		circle = (ImageView)findViewById(R.id.pause);
		if(circle != null) {
			circle.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); 
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null) {
			title.setTextColor(this.textColor);
		}

		title = (TextView)findViewById(R.id.time_current);
		if(title != null) {
			title.setTextColor(this.textColor);		
		}

		circle = (ImageView)findViewById(R.id.stop);
		if(circle != null) {
			circle.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); 
		}
	}

	private boolean hasTelephony() {
		// Reports telephony unless the manager says PHONE_TYPE_NONE; a missing manager counts as
		// having telephony.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			int phoneType = manager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}   
		}

		return true;   	
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private boolean isNewHtml(String url) {		
		// A null URL counts as not new.
		return url != null && !url.equals(lastBadHtml);
	}

	private void playTrackAt(int trackIndex) {

		//-------------------------------
		// Set the selected track				
		//-------------------------------
		if(playlist != null) {
			// The index is set on the playlist before the item is read from the adapter, so the
			// service starts from the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;	

		if(adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		// Nothing is sent unless the adapter has an item at the index and the service is bound.
		if(item != null && audioService != null) { 

			audioService.setPlaylist(playlist); 		
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);

			// Clearing the title view makes updateNowPlayingUi write the service's now-playing
			// text again.
			trackTitleView = null;
			// If the play intent arrives before the service is bound, the same intent is used to
			// bind, and onServiceConnected updates the UI.
			if(!serviceBound) {
				serviceBinding = true;	
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}		
			else {
				updateNowPlayingUi();
			}
		}
	}

	private void savePlaylist() {
		
		// The playlist is published to the manager through a static before the SAVE intent,
		// because the intent carries only the file name.
		Intent audioIntent = new Intent("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.SAVE", null, this, Radio112565_PlaylistManager.class);
		audioIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112565_playlist.json");
		
		Radio112565_PlaylistManager.setCurrentPlaylist(playlist);		
		startService(audioIntent);		
	}
	
	private void savePlaylistState() {

		if(layoutManager != null) {

			// The first fully visible row is saved, with -1 (no such row) stored as 0; commit
			// writes synchronously, so the values are there when onCreate or refreshPlaylistView
			// read them back.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);

					if(playlist != null) {	
						editor.putString("playerState", playlist.playerState.name());	
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}		                 

					editor.commit();
				}
			}
		}

	}

	
	private void restoreScrollPosition() {		

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {   	
			// Defaults to row 0 when nothing has been saved.
			int lastIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);	
			}		   
		}
	}

	private void setCurrentTimeText(String currentTime) {
		// The view is looked up again on demand because onStop may have dropped it.
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {

			currentTimeView.setText(currentTime);
		}
	}
	
	private void setPlaylistMode(ShuffleMode mode, String message) {

		// The mode goes to both the screen's playlist and the service's, then is persisted; an
		// empty or null message shows no toast.
		if(playlist != null) {
			playlist.shuffleMode = mode; 
		}

		if(audioService != null) {
			Playlist playlist = audioService.getPlaylist();
			if(playlist != null) {
				playlist.shuffleMode = mode;            
			}
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());	                 
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);		
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {

		// Like setPlaylistMode, but the service takes the mode through setRepeatMode instead of
		// its playlist field.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}	

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());	                
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);		
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
    	// The same listener serves OK and Cancel, telling them apart by which; a back-press cancel
    	// goes to the cancel listener.
    	new AlertDialog.Builder(this)
    	  .setMessage(message)
    	  .setPositiveButton(android.R.string.ok, positiveButtonListener)    	  
    	  .setNegativeButton(android.R.string.cancel, positiveButtonListener)
    	  .setOnCancelListener(cancelListener)
		  .create()
		  .show();  
    }

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {

		String shoutcastTrackTitle;

		// The identity check treats the shared empty info as no data, so only the item's title and
		// description are shown.
		if(info != null && info != TrackInfo2.empty()) {								

			String endl = System.getProperty("line.separator");
			// A known song title goes two lines below the station title, e.g. station S and song X
			// give "S", two line breaks, "X".
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + endl + endl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();
			// Status reads online for any non-zero status, then come listener counts, peak,
			// maximum and bitrate, each on its own line.
			sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(endl);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(endl);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(endl);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(endl);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));

			shoutcastTrackTitle = sb.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastTrackTitle = "";
		}								

		// Artist, album and year are always blanked, so those sections stay hidden for stream
		// info.
		trackInfoShoutcast = shoutcastTrackTitle;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
							
		// The pending fetch is cleared at once, so a save that happens before the dialog opens
		// does not store the item again.
		trackInfoLoader = null;
		trackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Dismiss the progress dialog									
					removeDialog(3);

					// On the handler thread the progress dialog is removed, the fields filled, the
					// scroll reset and dialog 2 shown, in that order so onPrepareDialog sees the
					// new values.
					setTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Static entry points that reach private state from outside instance code: showing info,
     * clearing the task, clearing the pending item and resetting the scroll.
     */
    static void showLiveTrackInfo(Radio112565 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112565 radio) {
        radio.trackInfoLoader = null;
    }

    static void clearPendingTrackInfoItem(Radio112565 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio112565 radio) {
        radio.trackInfoScrollY = 0;
    }

	// Keeps the service's current track selected in the new playlist
	//   and hands the new playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist) {

		// At both call sites the playlist field already refers to newPlaylist. If the service's
		// playlist differs from it but is the same as it, the service's current track is looked up
		// in the new list, which is then handed to the service with the service's state.
		if(audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {

				Playlist.prepare();

				if(!servicePlaylist.matches(playlist)) {

					// A service playlist from another source is left alone; the method returns
					// before setPlaylist.
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int savedTrackIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at the item it plays, the
					// new list is searched by item, then by URI; with nothing playing the index
					// stays -1.
					if(savedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							savedTrackIndex = newPlaylist.indexOf(audioItem);
							if(savedTrackIndex == -1) {
								savedTrackIndex = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							savedTrackIndex = -1;
						}
					}

					//-------------------------------
					// If our selected track is in the current
					//   playlist we alter the new one
					//-------------------------------
					if(newPlaylist.isValidIndex(savedTrackIndex)) {
						// An index that is not valid in the new list is ignored, and the new list
						// keeps its own selection.
						newPlaylist.setCurrentIndex(savedTrackIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// With no service playlist, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void showToast(String message) {
		if(message != null && message.length() > 0) {

			// Reusing one toast makes quick repeated taps replace its text instead of queueing
			// toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);								
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showWriteSettingsDialog(int ringtoneType, int track) {
		
		//-------------------------------
		// Store the request so the user can resume
		//   a request when returning from tweaking
		//   system settings
		//-------------------------------
		ringtoneRequestType = ringtoneType; 
		// The request is stored so onActivityResult can resume it when the user returns from
		// system settings.
		ringtoneRequestTrack = track; 

		//-------------------------------
		// Show an alert dialog to ask the user for
		//   permission to write to system settings
		//-------------------------------
		String confirmTitle = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens this app's write-settings page; request 50 routes the
					// return to onActivityResult.
					intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
					startActivityForResult(intent, 50);                    	
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					ringtoneRequestType = -1;
					ringtoneRequestTrack = -1;
					break;

				default:
					ringtoneRequestType = -1;
					ringtoneRequestTrack = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {        
			@Override
			public final void onCancel(DialogInterface dialog) {                
				ringtoneRequestType = -1;
				ringtoneRequestTrack = -1;            
			}
		};

		showConfirmDialog(confirmTitle, positiveButtonListener, cancelListener);
	}
	
	private void setTrackTitle(String text) {
		
		// The text is stored even when the view is missing, so it can be saved and shown again
		// later.
		statusText = text;
		
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {

		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and then for the ringtone type a phone; notification and alarm sounds skip the
		// phone check.
		if(isExternalStorageMounted()) {

			if(playlist != null) {

				final AudioItem trackItem =  (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;   	

				if(trackItem != null) {

					// Can't set a ringtone from a live stream
					if(trackItem.type.isLiveStream()) {						
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {

						if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type, and reports back by broadcast.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
							serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}		
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void startRefreshAnimation() {

		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if(refreshMenuItem != null) {			
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;			
		}
		else {										
			refreshProgressActive = true;			
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even when the item is missing, so a later menu build does not start
		// a stale spinner.
		if(refreshMenuItem != null) {			
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}
	
	private void updateNowPlayingUi() {
		
		// Runs only for this screen's playlist; the title is set from the service only when the
		// title view reference has been cleared.
		if(audioService != null && isPlayingCurrentPlaylist()) {								
			
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Position -1 shows as 0:00.
				int position = audioService.getPosition();
				if(position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));	  					  
				}
				else {
					setCurrentTimeText("0:00");
				}

				// While playing, the ticker is rescheduled one second out, with any earlier post
				// removed first so only one runs.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);	
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			// The play and pause buttons follow the service's playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}			
	} 
	
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Shows pause only while playing this screen's playlist; otherwise play is shown.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}	
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}	
		}
	}

	/**
	 * Ticks once a second while the service plays, updating the seek bar (if present) and the time
	 * text, then posts itself again on the seek bar or the time view.
	 */
	private Runnable progressUpdater = new Runnable() {	  		 

		@Override
		public void run() {

			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// Position -1 sets the seek bar to -1 and the text to 0:00.
					if(position != -1) {
						seekBar.setProgress(position);		
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);		
						setCurrentTimeText("0:00");
					}

					// The loop stops by not reposting once playback is no longer active.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);	
					}
				}
				else {
					int position = audioService.getPosition();
					if(position != -1) {	  
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);	
					}
				}
			} 

		}
	};

}
