/*
 * Runs a radio playlist screen: it shows the station's tracks in a RecyclerView, drives a bound
 * AudioService through service intents, and mirrors that service's state in play/pause buttons, a
 * title line and an elapsed-time label. The playlist is either built from resource arrays or
 * loaded and expanded by Radio77465_PlaylistManager. The manager reports back through local
 * broadcasts, which PlaylistManagerReceiver uses to swap the playlist field and push it to the
 * service. AudioServiceReceiver turns playback broadcasts into UI updates, but only while the
 * service plays the same playlist as this screen. onStart binds and registers the receivers and
 * onStop saves, unbinds and unregisters them. Context menus, dialogs and permission callbacks pass
 * track indexes through pendingTrackItem and the pendingPermission fields.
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
 * Acts as the click listener for the control buttons, and as the row-click and context-menu
 * listener for the PlaylistAdapter created in refreshPlaylistView, so every list and button action
 * ends up in the methods of this class.
 */
public class Radio77465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
	 * branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} // end if ringtone was set
			else if("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action))
			{
			} // end if error
		} // end onReceive(Context, Intent)
	} // end class SetRingtoneReceiver extends BroadcastReceiver

	/**
	 * Handles the four playlist manager outcomes that have branches here: loaded, not loaded,
	 * expanded, and error. PLAYLIST_SAVED is also in the filter but matches no branch, so it is
	 * consumed with no effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needSync ends up false when the service is unbound, or when it already holds a
				// playlist that is not the same as this screen's. The service is only handed the
				// new playlist when it has none or is already playing this one, so another
				// screen's playback is left alone.
				boolean needSync = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					needSync = false;
				}
				
				// A loaded playlist keeps the current repeat mode; shuffle comes from getShuffleMode().
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist comes from the manager's static holder, not from the intent extras;
				// a null result leaves the current playlist and view untouched.
				Playlist loadedPlaylist = Radio77465_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// Both modes are copied onto the loaded instance before it reaches the service
					// or the adapter, so neither sees the modes stored with the saved file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Called after the field is replaced, so inside setPlaylistFromManager the
					// playlist field and the argument are the same object.
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					// Only the load path saves here; the expand path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its intent.
					savePlaylist();
					if(needSync)
					{
						// needSync was computed against the playlist this screen held before the
						// swap, so a match with the old instance is enough to hand over the new
						// one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					
					// Blinking restarts for a paused service because refreshing the list and title
					// does not restore the paused look of the time label.
					if(audioService != null && isPlayingCurrentPlaylist() && 
					   audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				} 				
			}
			else if("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so the list is built again from the resource
				// arrays; expandPlaylist also starts the refresh progress indicator.
				expandPlaylist();
			}
			else if("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sync rule as the load branch: the service is only updated when it is
				// unbound-safe and not playing some other playlist.
				boolean needSync = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					needSync = false;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio77465_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					if(needSync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				} 				
				// Runs whether or not the manager returned a playlist, so the progress started by
				// expandPlaylist always stops when expansion reports back.
				hideRefreshAction();
			}
			else if("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the status extra must be one of those names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
						// Only an expansion failure ends the refresh progress; other error
						// statuses leave the action view as it is.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered in onStart for the state, now-playing text, position, track-changed and error
	 * broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the bound service is playing this screen's
			// playlist, so playback started from another screen never changes these controls.
			if(!isPlayingCurrentPlaylist())
			{
				return;
			}	
			
			if("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				
				// The state extra must hold the exact name of a PlaybackState constant, since
				// valueOf maps the name straight to the switch case.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button and the service's title, ends any blinking,
					// and resets the time to 0:00 before the first position update.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On Stopped the title is cleared only when it holds something other than the
					// no-track text; a null or no-track title is kept as it is.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time label, which
					// stopBlinking undoes on the next Preparing, Playing or Stopped state.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				} // end switch playerState
				
				// The adapter is refreshed after every state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				return; // item updated
			}
			else if("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is looked up only in resetProgress and cleared in onStop, so it is often
				// null here; the time text is updated either way, from the same SEEK_POSITION
				// value.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}					
				else
				{
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}
			else if("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. Otherwise, while the service is
				// stopped, the new text is blanked when the current title is non-null and not the
				// no-track string, so a stopped player does not bring back an old title.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			else if("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// A track change needs no work here; the new title arrives through the now-playing
				// text broadcast.
				return;
			}
			else if("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title line; a broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	} // end class AudioServiceReceiver extends BroadcastReceiver

	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
	 */
	private Radio77465.PlaylistCacheSyncTask metadataTask;
	/**
	 * Works out, on a background thread, how each playlist track's cache entry relates to files on
	 * disk and to the player, and returns Boolean true when any entry was rewritten. onPostExecute
	 * then refreshes the list on the main thread. The radio field must be assigned before execute,
	 * because doInBackground reads it directly.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Radio77465	radio;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			
			// Without both a playlist and a cache service nothing is checked and the result is
			// false.
			if(currentPlaylist != null && radio.audioCacheService != null)
			{
				// Go by the calls, not the names: isWifi holds NetworkState.isConnected() and
				// decides whether a cached file counts as usable, while isConnected holds
				// NetworkState.isDownloadAllowed() and decides whether queued downloads may start.
				boolean isWifi = NetworkState.isConnected();
				boolean isConnected = NetworkState.isDownloadAllowed();
				
				// Iterate through the playlist tracks to see if any are in the cache, and fix up
				// the cache accordingly.
				if(radio.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() is used as the
					// playing item, so playingTrack compares each row against that empty item.
					boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem playingItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					// The isCancelled check lets onStop's cancel(true) end the loop between
					// tracks; a cancelled AsyncTask gets onCancelled instead of onPostExecute, so
					// no refresh follows.
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String trackPath = item.uri;
						boolean playingTrack = item.isSameAs(playingItem);
						if(radio.audioCacheService.hasItem(trackPath))
						{					
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackPath);
							// A track flagged as cached loses the flag unless isWifi is true and
							// the file exists; for example, with isWifi false the flag is cleared
							// even though the file is still on disk.
							if(cacheItem.cached)
							{
								if(!(isWifi && radio.isCachedFileAvailable(cacheItem.fileName)))
								{
									radio.audioCacheService.setItemFlag(trackPath, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry without the flag is flagged when its file is
								// usable, and otherwise reset to NONE; both outcomes count as a
								// change.
								if(isWifi && radio.isCachedFileAvailable(cacheItem.fileName))
								{
									radio.audioCacheService.setItemFlag(trackPath, true);
								}
								else
								{
									radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}
								changed = true;									
							}
							
							// A queued remote track starts downloading when downloads are allowed,
							// but live streams are never queued for download, and starting a
							// download does not set changed.
							CacheItem.CacheState trackState = cacheItem.state;
							// If we are connected to the net, and the track's status is QUEUED, start
							// downloading the track.
							if(isConnected && trackState == CacheItem.CacheState.QUEUED)
							{
								if(item.isRemote() && !item.type.isLiveStream())
								{
									radio.audioCacheService.downloadFile(item.uri);
								}
							}
							// Else if the track's status is STREAMING or PLAYING, and that track is not the playing item,
							// stop that track.
							else if((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING)
									&& (!playingPlaylist || !playingTrack))
							{
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track of this playlist is set to STOPPED, so
								// only one row shows playback.
								radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						} // end if the cache has an entry for this track
						
						// Runs even when the cache had no entry for the track: the service's
						// current track is marked STREAMING or PLAYING while playing, PAUSED when
						// paused, and left alone in any other state.
						if(playingPlaylist && playingTrack)
						{
							// The given track is the item currently playing, so fill in the status according to the state 
							// of the player.
							if(radio.audioService.isPlaying())
							{
								if(radio.audioService.isStreaming())
								{
									radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
								}
								else
								{
									radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} 
							else if(radio.audioService.isPaused())
							{
								radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					} // end for all tracks in playlist
				} // end if we have an instantiated audio service
				else // then we don't have an instantiated audio service
				{
					// Without an audio service only the file checks run; no download starts and no
					// playback state is written.
					int count = radio.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String trackPath = item.uri;
						if(radio.audioCacheService.hasItem(trackPath))
						{					
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackPath);
							if(cacheItem.cached) // then it is saved
							{
								if(!(isWifi && radio.isCachedFileAvailable(cacheItem.fileName)))
								{
									radio.audioCacheService.setItemFlag(trackPath, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(isWifi && radio.isCachedFileAvailable(cacheItem.fileName))
								{
									radio.audioCacheService.setItemFlag(trackPath, true);
								}
								else
								{
									radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}
								changed = true;	
							}
						} // end if the cache has an entry for this track
					} // end for all tracks in playlist				
				} // end if no audio service
			}
			else if(radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			// The boxed flag is what onPostExecute receives as its result argument.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is only redrawn when something changed, the task was not cancelled, and the
			// RecyclerView still exists.
			if(!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	} // end class PlaylistCacheSyncTask
		
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and decides whether a stopped player blanks the title.
	 */
	private String statusText;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, written to the bundle only while the dialog is
	 * showing and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details dialog 3 is loading; onPrepareDialog reads it, and a cancel, a load
	 * failure or showTrackInfo clears it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL for which live-stream details are not requested; isNewHtml compares against it, and it
	 * is kept across recreation under the bundle key LastBad7Html.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable playlists and saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that refresh progress was asked for before the menu existed, so
	 * onCreateOptionsMenu can expand the action view once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private int toolbarSwatchColor;
	/**
	 * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * share text uses it for the station name.
	 */
	int stationIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;

	/**
	 * Sound type and track index waiting for a permission answer; -1 in either means nothing is
	 * pending, and every answer path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private AudioCacheService audioCacheService;
	private PendingLoader audioCacheRef;

	private PlayerType playerType = PlayerType.STREAM;

	
	private Toast toast = null;
	/**
	 * Starting values for the tint colors; applyControlColors replaces them once the toolbar theme
	 * or swatch is known.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Set while a bindService call is in flight so a second onStart does not bind again; onStop
	 * resets it together with audioServiceBound.
	 */
	private boolean audioServiceBinding = false;
	private boolean audioCacheBound;

	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by each blinker tick, so the time label alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created during construction of the activity, on the main thread, so posted runnables run
	 * there too.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and the first
	 * successful play attempt clears it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the bound service instance and reconciles this screen's playlist with the one the
	 * service already holds, then performs any auto-play that was requested before binding
	 * finished.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Because we have bound to an explicit service that is running in this app's own process, we can cast its IBinder
			// and directly access it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;

			// Update the UI if the service is already playing music.
			updateNowPlaying();

			// A paused service gives no state broadcast on binding, so blinking is started here
			// directly.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}			
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same as this screen's replaces the
				// local instance, so screen, adapter and service share one object and one current
				// index. An empty or missing service playlist is replaced by this screen's
				// instead. A different non-empty playlist is left playing.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(audioAdapter != null)
						{
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track index wins over autoPlayPending; both flags are cleared, so a
				// later reconnect does not start playback again.
				if(autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
		} // end onServiceConnected(ComponentName, IBinder)

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	}; // end audioServiceConnection = new ServiceConnection()

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is told which data file to use and which one to preload as soon as
			// it connects.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77465_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag and audioCacheRef are cleared; the audioCacheService field still
			// refers to the old instance.
			audioCacheBound = false;
			audioCacheRef = null;
		}
	}; // end audioCacheConnection = new ServiceConnection()

	/**
	 * BlinkController decides when the runnable runs; each run only flips the label's visibility,
	 * and nothing happens before the time view has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkOn?View.VISIBLE:View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		} // end run()
	}); // end blinker = new Blinker(new Runnable()

	/**
	 * Polls the service position once per second and reposts itself only while the service is
	 * playing, so the loop ends by itself after a pause or stop. It is posted on whichever view
	 * exists, which is why updateNowPlaying and onStop remove it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentTime = audioService.getPosition();
					// A position of -1 is shown as 0:00 rather than being formatted.
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						Radio77465.this.setTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						Radio77465.this.setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} // end if seekBar != null
				else
				{
					int currentTime = audioService.getPosition();
					if(currentTime != -1)
					{
						Radio77465.this.setTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						Radio77465.this.setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				} // end else seekBar == null
			} // end if audioService != null
		} // end run()
	}; // end progressUpdater = new Runnable()

	// Called at activity start.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, since the buttons live
		// in the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77465_activity_title);
		// Add the music controls to the main layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			// NO_ID as the inflated id keeps the id that the radio_controls layout gives its own
			// root view.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already set, and the listener is attached only when
		// the layout contains it.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
				
		// The layout must provide R.id.recycler; later code uses recyclerView without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// A station index is only resolved once, when none has been chosen yet.
		if(stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}
		boolean savedShowingTrackInfo;
		// Restores the dialog, title and refresh state. A pending details item counts as showing
		// the dialog, which changes the playlist load age used below.
		if(savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			// The refresh flags are restored so onCreateOptionsMenu rebuilds the same menu and
			// progress state as before recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // end if savedInstanceState != null
		else
		{
			savedShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are only read on a fresh start, so recreating the screen after rotation
		// does not trigger auto-play again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; only refreshPlaylistView and the service connection act on it.
		autoPlayPending = false;
		// When the manager is idle, the playlist is either loaded or built here. When it is busy,
		// its broadcasts deliver the result, and a fresh start only recomputes expandability and
		// shows progress while expanding.
		if(!Radio77465_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77465_track_types, R.array.Radio77465_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved playlist may be up to 86,400,000 ms, that is 24 hours, old;
				// while the details dialog is showing or pending, 0 is passed as the maximum age.
				startPlaylistLoad(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built directly from the resource arrays and shown
				// without any manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio77465/radio_playlist_406541_432666_77465";
				Playlist.PlaylistExpander expandable = expander.addTracks(this,
							R.array.Radio77465_track_files, R.array.Radio77465_track_titles, 
							R.array.Radio77465_track_descriptions, R.array.Radio77465_track_types);
				expandable.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expandable.shuffleMode = getShuffleMode();
				expandable.repeatMode = Playlist.RepeatMode.OFF;
				expandable.ownerClassName = getClass().getName();
				playlist = expandable.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the saved expandable flags are kept; only a fresh start asks
			// Playlist.isExpandable again.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77465_track_types, R.array.Radio77465_track_files);
			}				
			// Only expansion shows refresh progress; a plain load in progress does not.
			if(Radio77465_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Let the volume keys control the volume of the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad content goes into the contentAdLayout container of the layout.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyControlColors to take the text color from the toolbar theme.
		applyControlColors(-1);
	} // end onCreate(Bundle)

	/**
	 * A textColor of -1 means take the text color from the toolbar theme attribute; when the theme
	 * attribute is absent the previous toolbarTextColor stays. The accent is derived from the same
	 * theme, or falls back to the text color. Play, pause and stop are tinted with SRC_IN and the
	 * title and time labels recolored.
	 */
	private void applyControlColors(int textColor) {
		if(textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarTextColor = textColor;
			}
		}
		else {
			toolbarTextColor = textColor;
		}
		// The accent starts equal to the text color, so it stays that way when no toolbar theme is
		// defined.
		toolbarAccentColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
		}
		// Every lookup may return null when the controls layout lacks that view, and each one is
		// checked before use.
		ImageView imageButton;
		imageButton = (ImageView)this.findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)this.findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		
		textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		imageButton = (ImageView)this.findViewById(R.id.stop);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	} // end applyControlColors(int)

	/**
	 * Saves the dialog state, the pending details item, the title text and the refresh flags;
	 * onCreate reads back the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is only read while the dialog is showing; otherwise the bundle gets no
		// scroll key and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} // end onSaveInstanceState(Bundle)

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state and current index, in this activity's private preferences. commit
	 * writes synchronously before onPause returns.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int firstVisibleItem;
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	} // end saveListPosition()

	/**
	 * Only the row index is read back; it defaults to 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);			
			if(layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	} // end restoreListPosition()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog id 2 shows the collected track details and id 3 is the indeterminate progress shown
	 * while they load; onPrepareDialog fills or starts them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		switch(which)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running details task and forgets the
				// item. removeDialog discards the instance so the next showDialog(3) builds a
				// fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Nothing is cleared when no task is running.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(which);
		} // end switch(which)
	} // end onCreateDialog(int)

	/**
	 * Runs on every showDialog call: id 2 copies the stored detail strings into the dialog, and id
	 * 3 starts the task that fetches them.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);
		switch(which)
		{
			case 2:
			{
				// Fields are only filled while a details result is meant to be shown; otherwise
				// the dialog keeps its earlier contents.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(trackInfo != null)
					{
						String titleText = null;
						if(trackInfoTitle != null)
						{
							titleText = trackInfoTitle;
						}
						// A missing or empty title shows the track_has_no_title string instead.
						if(titleText == null || titleText.length() <= 0)
						{
							titleText = getString(R.string.track_has_no_title);
						}
						trackInfo.setText(titleText);
					}
					View label = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
					String trackInfoText;
					// Artist, album, year, stream status and description follow the same rule:
					// with a non-empty value the heading, divider and text are shown, and
					// otherwise all three are set to GONE.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						trackInfoText = trackInfoArtist;
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if(trackInfo != null)
						{
							trackInfo.setText(trackInfoText);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if(trackInfo != null)
						{
							trackInfo.setVisibility(View.GONE);
						}
					}

					label = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						trackInfoText = trackInfoAlbum;
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if(trackInfo != null)
						{
							trackInfo.setText(trackInfoText);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if(trackInfo != null)
						{
							trackInfo.setVisibility(View.GONE);
						}
					} // end else does not have album

					label = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						trackInfoText = trackInfoYear;
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if(trackInfo != null)
						{
							trackInfo.setText(trackInfoText);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if(trackInfo != null)
						{
							trackInfo.setVisibility(View.GONE);
						}
					} // end else does not have year

					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						trackInfoText = trackInfoShoutcast;
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if(trackInfo != null)
						{
							trackInfo.setText(trackInfoText);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if(trackInfo != null)
						{
							trackInfo.setVisibility(View.GONE);
						}
					} // end else does not have shoutcast info

					label = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						trackInfoText = trackInfoDescription;
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if(trackInfo != null)
						{
							trackInfo.setText(trackInfoText);
							trackInfo.setVisibility(View.VISIBLE);
							// Only the description section restores the scroll offset, since it is
							// the last section laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling right away could clamp to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									} // end run()
								} ); // end post(Runnable)
							} // end if scrollView != null
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if(trackInfo != null)
						{
							trackInfo.setVisibility(View.GONE);
						}
					} // end else does not have description
				} // end if showing track info
				break;
			}
			case 3:
			{
				// Three loaders are used: live streams query the stream URL, asset tracks read
				// embedded metadata through an AssetFileDescriptor, and other tracks query their
				// URI. With no pending item the dialog is dismissed on a later UI pass.
				final AudioItem item = pendingTrackItem;
				if(item != null)
				{
					// A live stream URL equal to lastBadHtml skips the network call and shows the
					// item with empty metadata.
					if(item.type.isLiveStream())
					{
						// For a live stream, the network request is skipped when its URL equals
						// lastBadHtml. The item is then shown with TrackInfo2.empty().
						if(isNewHtml(item.uri))
						{
							pendingTrackItem = item;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio77465$15(this, item));
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// Asset tracks are opened from the APK assets; only this path can throw
						// before the task starts.
						if(item.isAsset())
						{
							MetadataLoader task = new MetadataLoader(new Radio77465$16(this, item));
							trackInfoTask = task;
							try
							{
								String trackPath = item.uri;
								String folderPath = playlist != null ? playlist.folder : null;
								// The path is folder plus URI: a folder of music and a URI of
								// a.mp3 give music/a.mp3, while a null or empty folder gives
								// a.mp3.
								String path;
								if(folderPath != null && !"".equals(folderPath))
								{
									path = folderPath + "/" + trackPath;
								}
								else
								{
									path = trackPath;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} // end try
							catch (IOException ioe)
							{
								// When the asset cannot be opened, the task and pending item are
								// cleared at once and the follow-up UI work is posted instead of
								// run inside this prepare call.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(uiHandler != null)
								{
									uiHandler.post(new Radio77465$17(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(new Radio77465$16(this, item));
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// There is no pending item here, for example after the load was cancelled. The
					// progress dialog is removed and a toast shown on a later pass of the UI loop
					// rather than inside this prepare call.
					if(uiHandler != null)
					{
						uiHandler.post(new Radio77465$18(this));
					}
				}
				break;
			}
			default:
				break;
		} // end switch(which)
	} // end onPrepareDialog(int, Dialog)

	/**
	 * A null URL never counts as new; for example with lastBadHtml set to u, the URL u gives false
	 * and any other URL gives true.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Fills in the track info dialog fields from the item and its stream metadata.
	private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String savedStatus;
		// Metadata other than TrackInfo2.empty() appends its description to the title after a
		// blank line and fills the stream status block. Artist, album and year are always blanked.
		if(metadata != null && metadata != TrackInfo2.empty()) {
			String lineSep = System.getProperty("line.separator");
			// With a song title the dialog title becomes item title, two line separators, then the
			// song title; with an empty song title only the item title is used.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			// Builds five lines: online or offline from status being non-zero, current and unique
			// listeners, peak, maximum, and bitrate.
			savedStatus = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			savedStatus = "";
		}
		// The stream status block is empty when no real metadata came back, which hides that
		// section in onPrepareDialog.
		trackInfoShoutcast = savedStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item, never from the metadata.
		trackInfoDescription = item.description;
	} // end setTrackInfo(AudioItem, TrackInfo2)

	/**
	 * Clears the task and pending item at once, then posts the dialog work to uiHandler so it runs
	 * on the main looper whichever thread calls this. The posted work removes dialog 3, stores the
	 * fields, resets the scroll, and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null) {
			// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio77465.this.showDialog(2);
					isNewHtml(item.uri);
				} // end run()
			});
		}
	}

	/**
	 * Static entry points that operate on the given instance's private track info state: showing a
	 * result, clearing the task or pending item, and resetting the scroll.
	 */
	static void showLiveTrackInfo(Radio77465 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio77465 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77465 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio77465 radio) {
		radio.trackInfoScrollY = 0;
	} // end showTrackInfo(AudioItem, TrackInfo2)
	
	/**
	 * Inflates the options menu. Share is forced onto the toolbar or removed, and the refresh item
	 * is kept only for expandable playlists. A progress request queued before the menu existed is
	 * applied as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is set to always-show and given its icon when showShareAction is on;
		// otherwise it is removed from the menu.
		if(showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is null whenever the menu has no refresh item, which makes
		// showRefreshAction queue its request instead.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base activity's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // end onCreateOptionsMenu(Menu)
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	} // end onPrepareOptionsMenu(Menu)
	
	/**
	 * Handles the options menu. Handled items return true so the base class is skipped; the
	 * shuffle items and unknown ids also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			// The list position is stored before expanding so that refreshPlaylistView, called
			// when expansion finishes, scrolls back to the same row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				returnValue = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
					break;
				}
				returnValue = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
					break;
				}
				returnValue = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
					break;
				}
				returnValue = false;
				break;
			case R.id.share:
				// Builds the share text: now-playing text plus a remote URI while the service is
				// active, otherwise the local current item, falling back to the station name when
				// nothing else is available.
				String trackToShare = "";

				// The no-track text is never shared as if it were a title.
				if(audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackToShare = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(trackToShare.length() > 0) {
							trackToShare += " ";
						}
						trackToShare += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service is not active and the local playlist has a
					// current track.
					trackToShare = buildListeningText(playlist.getCurrentItem());
				}
				// An empty result falls back to a listening-to line with the station name from
				// stationIndex.
				String shareText = trackToShare.length() == 0
						? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : trackToShare;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				returnValue = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false, so the base class also sees them after the mode
				// is stored.
				returnValue = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				returnValue = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					// Stopping goes through a service intent with the service's stop action rather
					// than a direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				returnValue = true;
				break;
			default:
				returnValue = false;
				break;
		} // end switch(item.getItemId())

		// The base class is only asked when this switch did not handle the item.
		return returnValue || super.onOptionsItemSelected(item);
	} // end onOptionsItemSelected(MenuItem)

	/**
	 * Applies the repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE in the audio preferences, and shows a toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	} // end setRepeatMode(Playlist.RepeatMode, String)

	/**
	 * Writes the mode to the local playlist and the service's playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service playlist is updated directly because shuffling reads the mode from the
		// playlist the service holds.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	} // end setShuffleMode(Playlist.ShuffleMode, String)
	
	/**
	 * Asks the playlist manager service to expand the playlist from the resource arrays and save
	 * it afterwards, showing refresh progress until a result broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio77465_PlaylistManager.class);
		// The template describes path, modes and owner but no tracks; the manager fills in the
		// tracks from the resource ids in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77465/radio_playlist_406541_432666_77465";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The template goes into the manager's static holder before the service is started, so it
		// is in place when the EXPAND action runs.
		Radio77465_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77465_track_files);
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77465_track_titles);
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77465_track_descriptions);
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77465_track_types);
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77465_playlist.json");
		// Saving after expansion is why the expand branch of the receiver does not call
		// savePlaylist itself.
		expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshAction();
	} // end expandPlaylist()
	
	/**
	 * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
	 * and applied by onCreateOptionsMenu; otherwise the action view is expanded at once.
	 */
	private void showRefreshAction() {
		boolean startProgress;
		
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
		this.startProgressWhenReady = startProgress;
	} // end showRefreshAction()
	
	/**
	 * Collapses the action view when it exists and always drops any queued progress request.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	} // end hideRefreshAction()
	
	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum acceptable age in
	 * milliseconds; the result arrives as a loaded or not-loaded broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent load = new Intent("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.LOAD", null, 
				this, Radio77465_PlaylistManager.class);
		load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77465_playlist.json");
		load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	} // end startPlaylistLoad(long)

	/**
	 * A named preferences file rather than getPreferences, so any code opening the same name reads
	 * the stored repeat and shuffle modes.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the shuffle mode, taken first from the local playlist, then from the service, and
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	} // end getShuffleMode()
	
	/**
	 * Hands the current playlist to the manager and asks it to write the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.SAVE", null, 
				this, Radio77465_PlaylistManager.class);
		save.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77465_playlist.json");
		// The playlist to save travels through the manager's static holder, not the intent, so it
		// is set before the service starts.
		Radio77465_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	} // end savePlaylist()
	
	// Called when the activity moves from the Resumed to the Paused state
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	} // end onPause()

	@Override
	public void onResume() {
		super.onResume();
	} // end onResume()

	/**
	 * For expandable playlists a returning screen refreshes the ad and checks the manager's
	 * status: EXPANDED re-expands, SAVED reloads with a 24-hour limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			// The EXPANDED case returns early, so a reload is never started in the same pass.
			PlaylistStatus status = Radio77465_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	} // end onRestart()	

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Binds to the audio service and registers the broadcast receivers.
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind already in flight is not repeated; the START intent
		// carries player type 3.
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop clears
		// the fields, so a receiver is never registered twice.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	} // end onStart()
	
	// Unbinds the UI from the service and unregisters the broadcast receivers.
	@Override
	public void onStop() {
		super.onStop();

		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding.
		if(playlistExpandable && !Radio77465_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
	
		// Unbinding clears both bind flags so the next onStart binds again; the audioService field
		// keeps its reference until onDestroy.
		if(audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
 
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The progress updater may have been posted on either view, so callbacks are removed from
		// both.
		if(timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if(seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// These views are looked up again on demand; clearing trackTitleView also makes
		// updateNowPlaying set the title on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	} // end onStop()

	/**
	 * Cancels any details task and drops the service and pending item references before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	} // end onDestroy()

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	} // end getEventName()
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	} // end isToolbarEnabled()

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio77465_activity_title);
	} // end getActivityTitleForAnalytics()
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	} // end getActivityTypeForAnalytics()
	
	/**
	 * Delegates to the shared parentChecker with the material argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	} // end isParentReachable()
	
	/**
	 * A swatch of -1 leaves the control bar background alone; lowerToolbarColor goes to
	 * applyControlColors, where -1 means take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lowerToolbarColor) {
		// The swatch color is stored and painted onto the music_controls bar only when that view
		// is found as a LinearLayout.
		if(swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if(controlBar != null) {
				controlBar.setBackgroundColor(toolbarSwatchColor);
			}
		} // end if swatchColor != -1
		applyControlColors(lowerToolbarColor);
	} // end onToolbarSwatchReady(int, int)
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	} // end onDelayedAdLoad()
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // end onBackPressed()	

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Play hands the playlist to the service and starts it at the current index. Pause and stop
	 * send service actions. Previous and next control the service only when it plays this
	 * playlist, and otherwise move the local index.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// The service is given this screen's playlist on every play press, replacing whatever
			// it held before.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the current index, or 0 when there is no playlist.
					startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null?playlist.getCurrentIndex():0);
					startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				// Without matching playback the local current index moves and the list redraws, so
				// the next play press starts from the new row.
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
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
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}				
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// The shuffle toggle flips between the two modes and shows the matching toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				switch(repeatMode) {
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
				} // end switch repeatMode
			}
		}
	} // end onClick(View)
		
	/**
	 * Negative row numbers are ignored; any other row starts playback of that track.
	 */
	@Override
	public final void onTrackClick(int itemNumber) {
		if(itemNumber < 0) {
			return;
		}
		playTrack(itemNumber);
		getEventName();
		getActivityTitleForAnalytics();
	} // end onTrackClick(int)
	
	/**
	 * Builds a listening-to line. For example, title Song, album A, year 1995 and remote URI u
	 * give Song (A, 1995) u. An untitled track gives its URI, or an empty string, and a null track
	 * formats an empty string.
	 */
	private String buildListeningText(AudioItem track) {
		String nowPlaying = "";

		if(track != null) {
			String name = track.title;
			if(name != null && name.length() > 0) {
				nowPlaying = name;
				String book = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasBook = book != null && book.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses list album, artist and year in that order, joined by commas and
				// skipping empty parts.
				if(hasBook || hasArtist || hasYear) {
					nowPlaying += " (";
					if(hasBook) {
						nowPlaying += book;
						if(hasArtist) {
							nowPlaying += ", " + artist;
						}
						if(hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if(hasArtist) {
						nowPlaying += artist;
						if(hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if(hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Only remote tracks append their URI; asset paths are never shared.
				if(track.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			}
			else {
				// Without a title the URI is used instead; a null URI becomes an empty string.
				nowPlaying = track.uri;
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = "";
				}
			}
		}
		// Every path ends in the listening_to format string.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	} // end buildListeningText(AudioItem)
	
	/**
	 * Puts the current playlist in the adapter, creating the adapter only once, then restores the
	 * saved row and performs any requested auto-play.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null) {
			return;
		}

		// The adapter is created only once; later calls swap its playlist so scroll state and
		// listeners survive.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77465));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position, and start playing the requested track if one is pending.
		restoreListPosition();
		// Auto-play waits for both a playlist and a bound service; otherwise the request stays for
		// the service connection to handle.
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a track already playing here is not restarted. For example, index 2 with a
				// stopped service plays track 2, then clears the index.
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if(autoPlayPending) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, the method returns before autoPlayPending is touched.
				return;
			}
			autoPlayPending = false;
		}
	} // end refreshPlaylistView()

	/**
	 * Maps RingtoneManager types 1, 2 and 4 to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch(type)
		{
			case 1:			
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		} // end switch type
	} // end getSoundTypeName(int)

	/**
	 * Checks storage, playlist, index, live stream and phone capability, in that order, with a
	 * toast for each failure, then passes the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		AudioItem audioItem = null;
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				if(playlist.isValidIndex(itemIndex))
				{
					audioItem = playlist.getItem(itemIndex);
				}
				if(audioItem != null)
				{
					if(!audioItem.type.isLiveStream())
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on any device.
						if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} // end if not on phone and set ringtone
						else
						{
							// The service gets the item itself plus the playlist folder, so it can
							// locate the audio without the playlist.
							Intent soundIntent = new Intent(this, SetRingtoneService.class);
							soundIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
							soundIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);			
							soundIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(soundIntent);
						} // end else not trying to set ringtone when not on phone
					} // end if(!isLiveStream)
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} // end if we got the selected item
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} // end if storage mounted
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	} // end setAsSound(int, int)
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());		
	}

	/**
	 * A device with no telephony manager is treated as a phone; otherwise the phone type must be
	 * other than NONE.
	 */
	private boolean isPhone()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telMgr == null)
		{
			return true;
		}
		return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The write-settings check only exists from Android M onward; older versions always report
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, and any other answer clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener()
							 {
								 @Override 
								 public final void onClick(DialogInterface dialog, int which)
								 {
									 switch(which)
									 {
										 case DialogInterface.BUTTON_NEGATIVE:
											 pendingPermissionType = -1;
											 pendingPermissionTrack = -1;
											 break;
										 case DialogInterface.BUTTON_POSITIVE:
											 // onActivityResult picks up request code 50 and
											 // resumes from the stored type and track.
											 Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											 i.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
											 startActivityForResult(i, 50);
											 break;
										 default:
											 pendingPermissionType = -1;
											 pendingPermissionTrack = -1;
											 break;
									 } // end switch(which)
								 } // end onClick(DialogInterface, int)
							 },
							 new DialogInterface.OnCancelListener()
							 {
								 @Override
								 public final void onCancel(DialogInterface dialog)
								 {
									 pendingPermissionType = -1;
									 pendingPermissionTrack = -1;
								 } // end onCancel(DialogInterface)
							 }
		); // end showPermissionDialog(String, OnClickListener, OnCancelListener)
	} // end requestWriteSettingsPermission(int, int)
	
	// The type here is the request code: 1 ringtone, 2 notification sound, 3 alarm sound.
	private void saveAudioWithPermission(int type, int track)
	{
		// The pending pair is stored first so the permission result can find the track after the
		// system dialog.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		// Without storage permission, either a rationale dialog or the system request follows; in
		// both cases the type is passed as the request code that onRequestPermissionsResult
		// switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener()
									 {
										 @Override 
										 public final void onClick(DialogInterface dialog, int which)
										 {
											 switch(which)
											 {
												 case DialogInterface.BUTTON_NEGATIVE:
													 pendingPermissionType = -1;
													 pendingPermissionTrack = -1;
													 break;
												 case DialogInterface.BUTTON_POSITIVE:
													 // The request code is the stored type, the same
													 // value the direct request below uses.
													 ActivityCompat.requestPermissions(Radio77465.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
													 break;
												 default:
													 pendingPermissionType = -1;
													 pendingPermissionTrack = -1;
													 break;
											 } // end switch(which)
										 } // end onClick(DialogInterface, int)
									 },
									 new DialogInterface.OnCancelListener()
									 {
										 @Override
										 public final void onCancel(DialogInterface dialog)
										 {
											 pendingPermissionType = -1;
											 pendingPermissionTrack = -1;
										 } // end onCancel(DialogInterface)
									 }
				); // end showPermissionDialog(String, OnClickListener, OnCancelListener)
				return;
			} // end if an explanation of why the permission is needed should be shown
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		} // end if permission was not already granted
		// Permission already granted: types 1, 2 and 3 map to ringtone, notification and alarm,
		// and other values do nothing.
		switch(type)
		{
			case 1:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		} // end switch type
		// The pending pair is cleared once the save has been dispatched.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;				
	} // end saveAudioWithPermission(int, int)

	/**
	 * One listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, 
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	} // end showPermissionDialog(String, DialogInterface.OnClickListener, DialogInterface.OnCancelListener)

	/**
	 * Request code 50 comes from the write-settings screen. When permission was granted and a
	 * request is pending, the save flow resumes, and it may still ask for storage permission;
	 * otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			// The result code is not checked; what counts is whether the app can now write
			// settings.
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					saveAudioWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}				
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		} // end if WRITE_SETTINGS permission
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 match the sound types used by saveAudioWithPermission; a grant performs
	 * the save for the stored track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every answer, granted or not, including codes handled by the base class.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Runs the chosen context menu entry, where the item id is the track index and the group id
	 * picks the action. Handled groups return true and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index and is left to the base class.
		int itemIndex = item.getItemId();
		if(itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		// The group ids here must stay in step with those used in onCreateTrackContextMenu.
		int groupId = item.getGroupId();
		
		switch(groupId)
		{
			case 1:
				// Groups 1 to 3 act only when their menu flag is on, and first ask for
				// write-settings permission when it is missing.
				if(showRingtoneMenu)
				{
					if(canWriteSettings())
					{
						saveAudioWithPermission(1, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if(showNotificationMenu)
				{
					if(canWriteSettings())
					{
						saveAudioWithPermission(2, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if(showAlarmMenu)
				{
					if(canWriteSettings())
					{
						saveAudioWithPermission(3, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if(showShareMenu)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem shareItem = playlist.getItem(itemIndex);
						if(shareItem != null)
						{
							// The share text comes from buildListeningText for the selected row,
							// not the playing one.
							String trackToShare = buildListeningText(shareItem);
							if(trackToShare.length() == 0)
							{
								trackToShare = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackToShare);
						} // end if shareItem != null
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} // end if playlist != null
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} // end if playlist == null
					if(shareIntent != null)
					{
						startActivity(shareIntent);						
					}
				}
				break;
			// Group 6 stores the row as the pending item and opens the progress dialog, whose
			// prepare step starts the details load.
			case 6:
				if(playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);
					if(trackItem != null)
					{
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads a remote non-live track and hands the cache a PendingIntent that
			// starts playback of that row once the download allows it.
			case 11:
				if(playlist != null)
				{
					AudioItem currentFile = playlist.getItem(itemIndex);
					if(currentFile != null && currentFile.isRemote() && !currentFile.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// player intent and the reload intent do not match each other or earlier
						// ones and get reused.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = currentFile.title;
						Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null)
						{
							intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77465_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio77465_PlaylistManager.createLoadIntent(this, "Radio77465_playlist.json");
						// The playlist reload intent rides along, so the service can recover this
						// playlist from the saved JSON file.
						intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent playerIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if(playerIntent != null)
						{
							// With a cache service reference the download is requested directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the same autoplay PendingIntent.
							if(audioCacheService != null)
							{
								audioCacheService.download(currentFile.uri, false, true, playerIntent);
							}
							else
							{
								Intent playTrack = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								playTrack.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", currentFile.uri);
								playTrack.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								playTrack.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playerIntent);
								startService(playTrack);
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
			// Group 12 only downloads remote non-live tracks, with autoplay false when going
			// through a service intent.
			case 12:
				if(playlist != null)
				{
					AudioItem currentFile = playlist.getItem(itemIndex);
					if(currentFile != null && currentFile.isRemote() && !currentFile.type.isLiveStream())
					{
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", currentFile.uri);
							intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(intent);
						} // end if audioCacheService == null
						else
						{
							audioCacheService.downloadFile(currentFile.uri); 
						}
					} // end if currentFile can be downloaded
				} // end if a track is selected
				break;
			// Cancelling needs a cache service reference; without one the item is ignored.
			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem currentFile = playlist.getItem(itemIndex);
					if(currentFile != null)
					{
						audioCacheService.cancelDownload(currentFile.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track in this same
			// playlist.
			case 16:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} // end if file is currently playing
				break;
			case 17:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} // end if file is currently playing
				break;
			// Group 18 stops playback when the row is playing, and in either case sets the cached
			// size of its URI to 0 when the cache service is available.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean updateView = false;
					// The list redraws only when the cache entry was actually updated.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
						updateView = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						updateView = true;
					}
					if(updateView)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}				
					}
				}
				break;
			// Group 19 deletes the cached file, directly through the service or through a DELETE
			// intent when no reference is held.
			case 19:
				if(playlist != null)
				{
					AudioItem currentFile = playlist.getItem(itemIndex);
					if(currentFile != null)
					{
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", currentFile.uri);
							startService(intent);
						} // end if audioCacheService == null
						else
						{
							audioCacheService.deleteCachedFile(currentFile.uri); 
						}
					} // end if currentFile != null
				} // end if a track is selected
				break;
			// Unknown groups fall to the base class; every group handled above returns true even
			// when it did nothing.
			default:
				return super.onContextItemSelected(item);
		} // end switch(item.getGroupId())
		return true;
	} // end onContextItemSelected(MenuItem)

	// Shows the context menu with the appropriate set of options.
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Adds entries for a valid row; each entry carries the row index as its id and an action
		// code as its group, which onContextItemSelected decodes.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioTrack = playlist.getItem(trackIndex);
			if(audioTrack != null)
			{
				menu.setHeaderTitle(audioTrack.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);					
			}
			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if(showRingtoneMenu && isPhone())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationMenu)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmMenu)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareMenu)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		} // end if we have a track at this item index
	} // end onCreateTrackContextMenu(ContextMenu, int)
	
	/**
	 * Moves the current index, then tells the service to play that row and rebinds if the
	 * connection was lost. Without a service the index still moves but nothing plays.
	 */
	private void playTrack(int trackToPlay)
	{
		// The index moves before the service gets the playlist, so the service and the list agree
		// on the current row.
		if(playlist != null)
			playlist.setCurrentIndex(trackToPlay);
		// The item is read from the adapter, so a row the adapter cannot return stops the play
		// request.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem clickedFile = null;
		if(adapter != null)
			clickedFile = (AudioItem)adapter.getItem(trackToPlay); 
		if(clickedFile != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackToPlay);
			startService(playTrackIntent);
			
			// Clearing the title view makes updateNowPlaying set the title again from the service.
			trackTitleView = null;
			// When not bound, the play intent is reused for binding, and onServiceConnected then
			// refreshes the screen.
			if(!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(playTrackIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} // end if we need to bind to the audio service
			else
			{
				updateNowPlaying();
			}
		} // end if we have a file to play and an audio service
	} // end playTrack(int)

	// Makes the service use the playlist that the playlist manager delivered,
	// carrying over the track that is currently playing.
	private void setPlaylistFromManager(Playlist newPlaylist)
	{
		// Hands the new playlist to the service and carries over which track is playing. A service
		// playing an unrelated playlist is not touched.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service playlist matches this screen's playlist, no index search is
				// done. When it does not match, and is not the same as the new one either, the
				// method returns and the service keeps its playlist.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service is playing; otherwise the new playlist is searched by item, then by
					// URI.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							// A track missing from the new playlist leaves index -1, which
							// isValidIndex rejects, so the new playlist keeps its own current
							// index.
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows can show play or pause for the carried-over
				// track.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	} // end setPlaylistFromManager(Playlist)

	/**
	 * A file counts as available only with a cache service, a non-empty name, and an existing file
	 * at the service's path for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stops the blinker and forces the label back to visible, since a tick may have left it
	 * hidden.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only starts the controller; ticks do nothing until the time view has been looked up.
	 */
	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar on demand, sets it to 0 when found, and always resets the time label
	 * to 0:00.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * The time view is looked up on first use and kept for later calls.
	 */
	private void setTimeText(String withText)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(withText);
		}
	} // end setTimeText(String)

	/**
	 * Shows a short-duration toast with the given message.
	 *
	 * @param message
	 */
	private void showToast(String message)
	{
		// A single Toast is reused, so quick repeated messages replace the text instead of queuing
		// new toasts; empty messages are ignored.
		if(message != null && message.length() > 0)
		{
			// The Toast is created once with empty text and retargeted on each call.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);			
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();	
			}
		} 	
	}

	/**
	 * True only with a bound service, a local playlist, and isSameAs reporting the two playlists
	 * as the same.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Shows exactly one of play and pause: pause appears only while playing this screen's
	 * playlist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// For example, playing true while the service plays another playlist still shows the play
		// button.
		boolean showPlay = !playing || !isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPlay)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);				
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPlay)
			{
				pauseButton.setVisibility(View.GONE);				
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	} // end updatePlayButtons(boolean)
	
	/**
	 * Brings title, time, progress polling and buttons in line with the service, but only when it
	 * plays this screen's playlist.
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.isActive())
			{
				// The title is only set when the view has not been looked up yet; playTrack and
				// onStop clear the field to force a refresh.
				if(trackTitleView == null)
				{
					this.setTrackTitle(audioService.getNowPlayingText());
				}
				int trackPosition = audioService.getPosition();
				if(trackPosition != -1)
				{
					setTimeText(TimeFormatter.format(trackPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					if(timeCurrentView != null)
					{
						// Pending updater posts are removed from both views before one new post,
						// so only a single once-per-second loop runs.
						timeCurrentView.removeCallbacks(progressUpdater);
						if(seekBar != null)
						{
							seekBar.removeCallbacks(progressUpdater);
						}
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} // end if prepared or playing
			else
			{
				setTimeText("0:00");
			}
			// The buttons follow the service's playing state even when it is inactive.
			updatePlayButtons(audioService.isPlaying());
		} // end if audioService != null
	} // end updateNowPlaying()
		
	/**
	 * statusText is updated even when the view is missing, so the title survives recreation
	 * through the saved state.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	} // end setTrackTitle(String)

}
