/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent's action. Each job records its progress as a PlaylistStatus,
 * kept both in a field and in private SharedPreferences, so static queries such as isExpanding()
 * can read it from any ContextWrapper without the service instance. Results go out as local
 * broadcasts whose extras carry the file name, the playlist id or the status name. A successful
 * load or expand also stores the playlist in the static currentPlaylist, which later SAVE and
 * EXPAND requests work on. A CANCEL intent is acted on in onStartCommand() before it is queued, by
 * setting a flag and cancelling the running loader or expander.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165820_PlaylistManager extends IntentService {

	//----------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------

	private static final String KEY_PREFIX="com.zalrabex.music90s.radio.Radio165820.PlaylistManager.";

	// Prefix of the intent extras' keys
	private static final String EXTRA_PREFIX="com.zalrabex.music90s.radio.PlaylistManager.";

	// File name extra
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";

	// Max file age extra
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	// Flag for save file after expanding playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	// Resource string array IDs for playlist data
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	// Playlist ID extra in broadcast intents
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";

	// Status extra in broadcast intents
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Returns KEY_PREFIX, the prefix shared by every ACTION_ and ACTION_B_ name; the EXTRA_ keys
	 * use a different prefix.
	 */
	public static String getActionPrefix(){
		return KEY_PREFIX;
	}

	//----------------------------------------------------------------------------------------
	// Types of actions we can perform with this intent service
	//----------------------------------------------------------------------------------------

	// Load playlist
	private static final String ACTION_LOAD=KEY_PREFIX+"action.LOAD";

	// Save playlist
	private static final String ACTION_SAVE=KEY_PREFIX+"action.SAVE";

	// Expand playlist (from strings files)
	private static final String ACTION_EXPAND=KEY_PREFIX+"action.EXPAND";

	// Cancel actions
	private static final String ACTION_CANCEL=KEY_PREFIX+"action.CANCEL";

	//----------------------------------------------------------------------------------------
	// Broadcast actions
	//----------------------------------------------------------------------------------------

	// Playlist loaded
	private static final String ACTION_B_PLAYLIST_LOADED=KEY_PREFIX+"broadcast.PLAYLIST_LOADED";

	// Playlist not loaded
	private static final String ACTION_B_PLAYLIST_NOT_LOADED=KEY_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	// Playlist saved
	private static final String ACTION_B_PLAYLIST_SAVED=KEY_PREFIX+"broadcast.PLAYLIST_SAVED";

	// Playlist expanded
	private static final String ACTION_B_PLAYLIST_EXPANDED=KEY_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	// Error
	private static final String ACTION_B_ERROR=KEY_PREFIX+"broadcast.ERROR";

	//----------------------------------------------------------------------------------------
	// Data
	//----------------------------------------------------------------------------------------

	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist set by a load or expand stays in place after this service instance
	 * is gone, and it is the playlist that SAVE and EXPAND work on.
	 */
	private static Playlist currentPlaylist=null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These three fields are volatile because onStartCommand() and onDestroy() run on the main
	 * thread and mark the loader or expander cancelled while onHandleIntent() is using them on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; onHandleIntent() checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	//----------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------

	public Radio165820_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent().
		super("Radio165820_PlaylistManager");
	}

	//----------------------------------------------------------------------------------------
	// Intent helpers
	//----------------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context,String filename){
		// Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist()
		// accept the file however old it is, instead of the one-day default used when the extra is
		// absent.
		Intent intent=new Intent(ACTION_LOAD,null,context,Radio165820_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	//----------------------------------------------------------------------------------------
	// Playlist file manipulation
	//----------------------------------------------------------------------------------------

	// Load playlist from a file, unless it is older than maxAgeMillisecs (if that is positive)
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs){
		// Returns the playlist only when the load succeeded and the file was fresh; every other
		// outcome returns null, and the status set here (STALE, ERROR_LOADING, NOT_FOUND) tells
		// them apart, while a cancelled loader leaves LOADING for onHandleIntent() to replace.
		Playlist loadedPlaylist=null;
		// Kept in the field, not in a local, so onStartCommand() and onDestroy() can mark it
		// cancelled while load() runs.
		loader=new Playlist.PlaylistLoader();
		if (loader!=null){
			try{
				// Current time, to check that the playlist is "fresh"
				long now=System.currentTimeMillis();
				loader.load(this,filename);
				// Skip loading if the loader is cancelling
				if (!loader.isCancelled()&&!loader.hasFailed()){
					// Check if playlist is fresh (loaded recently)
					long age=now-loader.timestamp;
					// A max age of 0 or less skips the check; with 86400000 and a file stamped
					// 3600000 ms before now, age is 3600000 and the playlist is used, while a
					// stamp later than now gives a negative age and STALE.
					if (maxAgeMillisecs<=0||(age>=0&&age<=maxAgeMillisecs)) {
						// Load playlist from file
						loadedPlaylist=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	//----------------------------------------------------------------------------------------
	// Playlist status management
	//----------------------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		// Reads the status the service last committed, or UNKNOWN if no status has been written
		// yet.
		PlaylistStatus defaultStatus=PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences=contextWrapper.getSharedPreferences(
				KEY_PREFIX.substring(0,KEY_PREFIX.length()-1),MODE_PRIVATE);
		if (sharedPreferences!=null){
			return sharedPreferences.contains("STATUS")?
					PlaylistStatus.valueOf(sharedPreferences.getString(
							"STATUS",defaultStatus.name())):
					defaultStatus;
		} else {
			return defaultStatus;
		}
	}

	/**
	 * Keeps the field, which broadcastError() and onDestroy() read, in step with the stored copy
	 * that the static queries read.
	 */
	private void setStatus(PlaylistStatus status){
		this.status=status;
		putStatus("STATUS",status);
	}

	private void putStatus(String key,PlaylistStatus status){
		SharedPreferences sharedPreferences=getSharedPreferences(
				KEY_PREFIX.substring(0,KEY_PREFIX.length()-1),MODE_PRIVATE);
		if (sharedPreferences!=null){
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if (editor!=null){
				editor.putString(key,status.name());
				// commit() blocks the worker thread until the write finishes; its boolean result
				// is not checked.
				editor.commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------
	// Saving tracks
	//----------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist,String filename){
		// A null playlist, such as a SAVE sent before any load or expand set currentPlaylist, or a
		// null or empty file name, fails at once with ERROR_SAVING and an error broadcast.
		if (playlist==null||filename==null||"".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the given playlist and kept in the field; onDestroy()
			// does not touch it while the status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null){
				try{
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------
	// Broadcasting
	//----------------------------------------------------------------------------------------

	private void broadcastSaved(String filename){
		// Every broadcast goes through the LocalBroadcastManager obtained in onCreate(), so only
		// receivers in this app's process get them.
		Intent intent=new Intent();
		intent.setAction(ACTION_B_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename,String playlistId){
		Intent intent=new Intent();
		intent.setAction(ACTION_B_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A single action reports every kind of failure, so the status name, such as ERROR_SAVING
		// or CANCELLED_EXPANDING, is what tells them apart.
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename){
		Intent intent=new Intent();
		intent.setAction(ACTION_B_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE when the file was
		// older than the max age, or NOT_FOUND when the file was missing.
		intent.putExtra(EXTRA_STATUS,status.name());
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename,Playlist playlist){
		Intent intent=new Intent();
		intent.setAction(ACTION_B_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist() gets the playlist whose id is in the extra.
		currentPlaylist=playlist;
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------
	// Playlist expansion
	//----------------------------------------------------------------------------------------

	private void broadcastExpanded(Playlist playlist){
		Intent intent=new Intent();
		intent.setAction(ACTION_B_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastLoaded(), the expanded playlist becomes current before receivers hear of
		// it, so a following SAVE writes the expanded list.
		currentPlaylist=playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------
	// Current playlist
	//----------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later SAVE and EXPAND requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist=playlist;
	}

	//----------------------------------------------------------------------------------------
	// Status queries
	//----------------------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status=getStatus(contextWrapper);
		// An expand may end with a save, so EXPANDING reports true both here and in isSavingOrExpanding().
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status=getStatus(contextWrapper);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	//----------------------------------------------------------------------------------------
	// Intent service methods
	//----------------------------------------------------------------------------------------

	@Override
	public void onCreate(){
		super.onCreate();
		// Set before any intent is handled; every broadcast helper depends on it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// When the service is destroyed, a pending or running load is marked cancelled unless the
		// status is SAVING, so a save in progress keeps its loader untouched; a pending or running
		// expander is cancelled in either case.
		if (status!=PlaylistStatus.SAVING){
			if (loader!=null){
				if (loader.isPending()||loader.isRunning()){
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander!=null){
			if (expander.isPending()||expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
		// within this service.
		if (intent!=null){
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxFileAgeMillisecs=
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				if (filename==null||"".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist=loadPlaylist(filename,maxFileAgeMillisecs);
					// A cancel can arrive while load() runs; if the flag is set, or the loader or
					// a leftover expander is cancelled, the result becomes CANCELLED_LOADING even
					// when a playlist was read.
					if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist==null)
						broadcastNotLoaded(filename);
					else if (playlist!=null)
						broadcastLoaded(filename,playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field; the expansion builds on the current playlist,
				// whose id is also put into error broadcasts.
				Playlist currentPlaylist=getCurrentPlaylist();
				if (currentPlaylist==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlistId=currentPlaylist.id;
				// Each resource ID defaults to 0 when its extra is absent; all four arrays are
				// read and passed together to addTracks().
				int filesArrayId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesArrayId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionArrayId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesArrayId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this test, so with the flag set savePlaylist() is
				// reached and reports ERROR_SAVING after the EXPANDED broadcast; an empty name
				// turns the save off.
				boolean saveAfterExpanding=!"".equals(filename)&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				Playlist newCurrentPlaylist=null;
				// A cancel received before this point stops the request before any expander is
				// created.
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				} else if (currentPlaylist!=null) {
					// Get a handle to the resources
					Resources resources=getResources();
					if (resources!=null){
						// Create the expander
						expander=new Playlist.PlaylistExpander(
								currentPlaylist.id,currentPlaylist.name);
						if (expander!=null){
							// Get data
							String[] files=resources.getStringArray(filesArrayId);
							String[] titles=resources.getStringArray(titlesArrayId);
							String[] descriptions=resources.getStringArray(descriptionArrayId);
							String[] trackTypes=resources.getStringArray(trackTypesArrayId);
							// Expand playlist
							expander.urlSuffix=currentPlaylist.urlSuffix;
							expander.secondUrlSuffix=currentPlaylist.secondUrlSuffix;
							expander.scTrackNumber=currentPlaylist.scTrackNumber;
							expander.secondScTrackNumber=currentPlaylist.secondScTrackNumber;
							newCurrentPlaylist=
									expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// Checked after build(), because a cancel from onStartCommand() or onDestroy() can
				// land while tracks are being added.
				if (expander!=null&&expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else {
					if (newCurrentPlaylist==null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service and receivers of the broadcast both get the
						// expanded playlist.
						AudioService.onPlaylistExpanded(newCurrentPlaylist);
						broadcastExpanded(newCurrentPlaylist);
						// The save starts only after the EXPANDED status and broadcast, so the
						// status then moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding){
							savePlaylist(newCurrentPlaylist,filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist, not a playlist carried by the intent.
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand()
			} // end if action is cancel
		} // end if we have an intent
	}

	//----------------------------------------------------------------------------------------
	// Start the intent service
	//----------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		// Runs on the main thread as soon as the intent is delivered, ahead of the worker queue,
		// so a CANCEL reaches a load or expansion that onHandleIntent() is still running.
		if (intent!=null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled=true;
				if (loader!=null)
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				// Stopping the service also leads to onDestroy(), which marks a pending or running
				// loader or expander cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
