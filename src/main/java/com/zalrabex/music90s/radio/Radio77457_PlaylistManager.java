/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread, recording each step's PlaylistStatus both in a volatile field and in private
 * SharedPreferences, and reporting outcomes through LocalBroadcastManager. A load reads a named
 * file with PlaylistLoader, rejects it as STALE when older than the requested maximum age, and on
 * success notifies AudioService and stores it as the static currentPlaylist. An expand builds a
 * new playlist from currentPlaylist plus four string-array resources with PlaylistExpander,
 * replaces currentPlaylist and can chain into a save. Cancel intents are caught in onStartCommand,
 * before queuing, so they can flag a loader or expander already running; broadcaster must be set
 * in onCreate before any handler sends.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. Status is also written to
 * SharedPreferences so that other components can read it through getStatus without a reference to
 * the service.
 */
public class Radio77457_PlaylistManager extends IntentService
{
        /**
         * Every action string is this prefix plus a suffix, and getActionPrefix exposes it; extras
         * use a different prefix (EXTRA_PREFIX), so senders should use these constants rather than
         * build strings.
         */
        private static final String	ACTION_PREFIX  = "com.zalrabex.music90s.radio.Radio77457.PlaylistManager.";              
	private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These actions are sent only through the LocalBroadcastManager, so receivers must register
	 * with it to hear them.
	 */
	private static final String BROADCAST_PREFIX 	       = ACTION_PREFIX + "broadcast.";
	public  static final String BROADCAST_ERROR 		 = BROADCAST_PREFIX + "ERROR";
	public  static final String BROADCAST_PLAYLIST_LOADED 	 = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED	 = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	
        private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";		
        public 	 static final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
	public  static final String EXTRA_STATUS 	     = EXTRA_PREFIX + "STATUS";
	public  static final String EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";			
        public 	 static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";		
        public 	 static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "FILES_RES_ID";
        public 	 static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "TITLES_RES_ID";
        public 	 static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public 	 static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        public	 static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
        /**
         * Key shared by putStatus and getStatus; the stored value is always an enum constant's
         * name.
         */
        private static final String KEY_STATUS = "STATUS";	
	
        /**
         * In-process copy of the status, read by broadcastError and the NOT_LOADED broadcast;
         * volatile because onDestroy reads it on the main thread while handlers write it on the
         * worker thread.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Volatile so a cancel from onStartCommand or onDestroy on the main thread sees the instance
	 * the worker thread just created.
	 */
	private volatile PlaylistLoader   playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand on a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean 	 cancelled;
	
	/**
	 * Static, so it outlives a single service instance; replaced by a successful load, a
	 * successful expand, or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;	
		
	public Radio77457_PlaylistManager()
	{
		super("Radio77457_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
	 * maxAgeMillisecs is above 0.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(Radio77457_PlaylistManager.ACTION_LOAD, null, context, Radio77457_PlaylistManager.class);
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

        /**
         * Returns a playlist only when the load succeeds and is fresh; in every other case it
         * returns null and the status says why.
         */
        private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		playlistLoader = new PlaylistLoader();
		
		Playlist playlist = null;
		
		if(playlistLoader != null)
		{
			long currentTimestamp = 0L;
			
			try
			{
				// Taken before the load, so the age is measured from when loading began.
				currentTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				
				// If the load was cancelled, null is returned and the status stays LOADING, as set
				// by the caller. If it failed, null is returned and the status is ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: now 10,000 and a saved timestamp of 4,000 give an age of 6,000,
					// which is STALE for a max of 5,000 and accepted for a max of 0; a negative
					// age, from a timestamp ahead of the clock, also counts as stale when the max
					// is above 0.
					final long ageMillisecs = currentTimestamp - playlistLoader.timestamp;
					
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent assigns
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(!playlistLoader.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can call it without a reference to the service;
	 * it gives UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio77457.PlaylistManager", MODE_PRIVATE);
		
		if(preferences != null)
		if(preferences.contains(Radio77457_PlaylistManager.KEY_STATUS))
		status = PlaylistStatus.valueOf(preferences.getString(Radio77457_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	public static String getActionPrefix()
	{
		return Radio77457_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) 
	{
		Radio77457_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and falls through to
	 * ERROR_SAVING with an error broadcast, as does an IOException; only a successful save returns
	 * early.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) 
	{
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			// SAVING is what onDestroy checks before it cancels the loader.
			this.setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);

			if(playlistLoader == null)
			return;
			
			try
			{
				playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				return;
			} 
			catch (final IOException e)
			{
				e.printStackTrace();
			} 
		} 
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * The field is updated first and then persisted, so isExpanding and the other static checks
	 * see the change once commit returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		this.putStatus(Radio77457_PlaylistManager.KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName) 
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) 
	{
		final SharedPreferences preferences = this.getSharedPreferences("com.zalrabex.music90s.radio.Radio77457.PlaylistManager", MODE_PRIVATE);
		
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistID)
	{
		final Intent intent = new Intent();
		intent.setAction(Radio77457_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if(fileName != null)
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_FILENAME, fileName);
		
		if(playlistID != null)
		intent.putExtra(Radio77457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last status written even when no
	 * service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Radio77457_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio77457_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio77457_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because every broadcast helper and handler branch sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while a save is in progress; a pending or running expander is
		// always cancelled.
		if(this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		playlistLoader.state = LoaderState.CANCELLED;
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(Radio77457_PlaylistManager.ACTION_LOAD.equals(action))
			{
			// LOADING is set before the extras are read, so isLoadingOrExpanding is true for the
			// whole load.
			this.setStatus(PlaylistStatus.LOADING);
		
			final String fileName = intent.getStringExtra(Radio77457_PlaylistManager.EXTRA_FILENAME);

			// Defaults to 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is absent;
			// createLoadIntent always sets 0.
			final long maxAgeMillisecs = intent.getLongExtra(Radio77457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

			if(fileName != null && !"".equals(fileName))
			{
				final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
				// Covers both the flag from a CANCEL intent and the cancel state of the loader or
				// expander; a cancelled load ends as CANCELLED_LOADING with an error broadcast.
				if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
				{
				if(playlist != null)
				{
				if(playlist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(Radio77457_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sendBroadcast so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(Radio77457_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcast.putExtra(Radio77457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				}
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(Radio77457_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(Radio77457_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcast.putExtra(Radio77457_PlaylistManager.EXTRA_FILENAME, fileName);
					
					broadcaster.sendBroadcast(broadcast);
				}
				}
				else
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else
			{
				// A null or empty file name never reaches loadPlaylist and ends as ERROR_LOADING.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
			}
			}
			else if(Radio77457_PlaylistManager.ACTION_EXPAND.equals(action))
			{
			// Expansion works on currentPlaylist; when it is null, the outer else gives
			// ERROR_EXPANDING with no playlist id.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = Radio77457_PlaylistManager.currentPlaylist;
			boolean resultedFromExpansionProcess = false;
			
			if(playlist != null)
			{
			final String playlistID = playlist.id;
			
			// Each resource id is 0 when its extra is absent.
			final int filesResId = intent.getIntExtra(Radio77457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId= intent.getIntExtra(Radio77457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Radio77457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Radio77457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String fileName = intent.getStringExtra(Radio77457_PlaylistManager.EXTRA_FILENAME);
			// Saving needs SAVE_AFTER_EXPANDING set to true and a file name that is not empty; a
			// null name passes this test, but savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(fileName) && intent.getBooleanExtra(Radio77457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
	    		// A cancel seen here returns before any resources are read.
	    		if(this.cancelled)
	    		{
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, playlist.id);
	    			return;
	    		}
	    		else if(playlist != null)
	    		{
	    		final Resources resources = this.getResources();
	    		
	    		if(resources != null)
	    		{
	    		this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
	    		
			if(this.playlistExpander != null)
			{
				final String[] filesArr	 	  = resources.getStringArray(filesResId);;
				final String[] titlesArr 	  = resources.getStringArray(titlesResId);
				final String[] descriptionsArr= resources.getStringArray(descriptionsResId);
				final String[] trackTypesArr  = resources.getStringArray(trackTypesResId);

				// The playlist's position, viewIndex, selection and mode are copied so the
				// expanded playlist keeps them.
				this.playlistExpander.position = playlist.position;
				this.playlistExpander.viewIndex = playlist.viewIndex;
				this.playlistExpander.selection = playlist.selection;
				this.playlistExpander.mode = playlist.mode;
				
				expandedPlaylist = this.playlistExpander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
			}
	    		}
	    		}
	    		
	    		// Only a cancelled expander counts as a cancellation; a null expandedPlaylist with
	    		// no cancel becomes ERROR_EXPANDING.
	    		if(this.playlistExpander == null || !this.playlistExpander.isCancelled())
	    		{
	    			resultedFromExpansionProcess = true;
	    		}
			
	    		if(resultedFromExpansionProcess)
	    		{
	    		if(expandedPlaylist != null)
	    		{
	    		this.setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService receives the expanded playlist.
		    		// currentPlaylist is replaced only after this call.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
		    		
		    		if(expandedPlaylist != null)
		    		{
			    			final Intent broadcast = new Intent();
		    			broadcast.setAction(Radio77457_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		    			// Assigned before sendBroadcast, so receivers see the expanded playlist as
		    			// current.
		    			currentPlaylist = expandedPlaylist;
		    			broadcast.putExtra(Radio77457_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			broadcaster.sendBroadcast(broadcast);
		    		}

		    		// The save runs in the same worker call after the broadcast, so the status
		    		// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
		    		if(save)
		    		this.savePlaylist(expandedPlaylist, fileName);
	    		}
	    		else
	    		{
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(null, playlistID);
	    		}
	    		}
	    		else
	    		{
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, playlistID);
	    		}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			}
			else if(Radio77457_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds to the file named in the intent.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Radio77457_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio77457_PlaylistManager.EXTRA_FILENAME));
			}
			else if(Radio77457_PlaylistManager.ACTION_CANCEL.equals(action))
	    		{
	    		}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expansion the worker thread is running; the CANCEL intent is still passed on and queued,
	 * where its branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && Radio77457_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
			playlistLoader.state = LoaderState.CANCELLED;
			
			if(playlistExpander != null)
			playlistExpander.cancel();
			// Asks the service to stop; onDestroy then repeats the cancel for any loader or
			// expander still pending or running.
			this.stopSelf();
		}
	
		return super.onStartCommand(intent, flags, startId);
	}		
}
