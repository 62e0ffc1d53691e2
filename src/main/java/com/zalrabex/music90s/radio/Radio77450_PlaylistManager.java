/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the LOAD, EXPAND and SAVE actions. Each step sets a PlaylistStatus both in a
 * field and in private SharedPreferences, where getStatus and the is… helpers read it back. Each
 * outcome is announced by a local broadcast. The static lastPlaylist holds the current playlist: a
 * successful load or expansion replaces it, and EXPAND and SAVE read it. A CANCEL intent is
 * handled at once on the main thread by flagging the loader or expander, which the worker thread
 * then checks.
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

public class Radio77450_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance of the service and the static getCurrentPlaylist and
	 * setCurrentPlaylist share it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it;
	 * broadcastError and PLAYLIST_NOT_LOADED send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread in the LOAD and
	 * EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader the latest load or save created, because savePlaylist reuses this
	 * field; that is why onDestroy spares it while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Radio77450_PlaylistManager() {
		super("Radio77450_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here; every broadcast sent from the worker thread goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a CANCEL takes effect while
		// the worker is still busy with an earlier request. The loader is flagged by setting its
		// state directly and the expander by cancel(). super still queues the CANCEL intent, and
		// onHandleIntent treats it as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which again cancels a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is doing a save, so it is left to finish; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            	// The default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent sends 0,
            	// which switches the age check off.
            	long maxAgeMillisecs = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            	if (filename != null && !"".equals(filename)) {
                	Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                	// Any of the three cancel signals wins over the result, so even a built
                	// playlist is then neither stored nor announced.
                	if (cancelled || (loader != null && loader.isCancelled()) ||
                			(expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
                		if (p != null) {
                			if (p != null) {
                				Intent bi = new Intent();
                				bi.setAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_LOADED");
                				bi.addCategory(Intent.CATEGORY_DEFAULT);
                				// lastPlaylist is replaced before the broadcast goes out, so
                				// getCurrentPlaylist already returns the new playlist when
                				// PLAYLIST_LOADED is sent.
                				lastPlaylist = p;
                    			bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                    			bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
                				broadcaster.sendBroadcast(bi);
                			}
                		} else {
                			// Reached with no cancellation and no playlist; the STATUS extra
                			// carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                			// ERROR_LOADING.
                			Intent bi = new Intent();
                			bi.setAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                			bi.addCategory(Intent.CATEGORY_DEFAULT);
                			bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                			bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                			broadcaster.sendBroadcast(bi);
                		}
                	}
            	} else {
        			// Reached for a null or empty filename; a null one is passed on as is, so the
        			// error broadcast carries no FILENAME extra.
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once so the whole expansion works on one playlist even if setCurrentPlaylist
            	// replaces it meanwhile. Its id is kept for the error broadcasts.
            	Playlist playListWorkingCopy = lastPlaylist;
            	if ( playListWorkingCopy != null ) {
            		Playlist p = null;
            		Playlist pNew = null;
            		String playListId = playListWorkingCopy.id;
            		// Resource ids are 0 when the extra is missing and are passed unchecked to
            		// getStringArray below.
            		int filesId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descsId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            		// A null filename passes the first test, so save can be true with no name, and
            		// savePlaylist then reports ERROR_SAVING; an empty name turns saving off.
            		boolean save = (! "".equals(filename) &&
            				intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            		// A CANCEL that arrived before this point ends the expansion before any
            		// resources are read.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playListWorkingCopy.id);
            			return;
            		} else {
            			if ( playListWorkingCopy != null ) {
            				Resources res = getResources();
            				if (res != null) {
            					// Kept in the field so that onStartCommand and onDestroy can
            					// cancel it while addTracks and build run; currentExpander holds
            					// the same object for the build.
            					expander = new Playlist.PlaylistExpander(playListWorkingCopy.id, playListWorkingCopy.name);
            					if (expander != null) {
            						String[] filePaths = res.getStringArray(filesId);
            						String[] titles = res.getStringArray(titlesId);
            						String[] descriptions = res.getStringArray(descsId);
            						String[] trackTypes = res.getStringArray(trackTypesId);
            						Playlist.PlaylistExpander currentExpander = expander;
            						// The expander starts with the old playlist's mobilize,
            						// resolution and quality settings.
            						currentExpander.mobilize = playListWorkingCopy.mobilize;
            						currentExpander.mobileResolution = playListWorkingCopy.mobileResolution;
            						currentExpander.tabletResolution = playListWorkingCopy.tabletResolution;
            						currentExpander.mediaQuality = playListWorkingCopy.mediaQuality;
            						p = currentExpander.addTracks(filePaths, titles, descriptions, trackTypes).build();
            					}
            				}
            			}
            		}
            		boolean isCancelled = false;
            		if (expander != null) {
            			// Reads the field after the build, so a cancel that arrived during the
            			// build discards p.
            			if (expander.isCancelled()) {
            				isCancelled = true;
            				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            				broadcastError(null, playListId);
            			}
            		}
            		if (! isCancelled) {
            			pNew = p;
            			if (pNew != null) {
            				// The order is: record EXPANDED, tell AudioService, store and announce
            				// the playlist, and only then save. A save moves the status on to
            				// SAVING and then to SAVED or ERROR_SAVING.
            				setStatus(PlaylistStatus.EXPANDED);
            				// Receives the expanded playlist. lastPlaylist is replaced by it just
            				// below.
            				AudioService.onPlaylistExpanded(pNew);
            				if (pNew != null) {
            					Intent bi = new Intent();
            					bi.setAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            					bi.addCategory(Intent.CATEGORY_DEFAULT);
            					lastPlaylist = pNew;
            					bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", pNew.id);
            					broadcaster.sendBroadcast(bi);
            				}
            				if (save) {
            					savePlaylist(pNew, filename);
            				}
            			} else {
            				// The build gave no playlist, for instance because getResources
            				// returned null.
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, playListId);
            			}
            		}
            	} else {
            		// No current playlist exists, so the error broadcast has neither a filename
            		// nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever lastPlaylist holds at this moment; a null playlist or a
            	// missing filename ends in ERROR_SAVING.
            	Playlist p = lastPlaylist;
            	String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            	savePlaylist(p, filename);
            } else if ("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
		}
    }

	/**
	 * Updates the field and the stored copy together. broadcastError reads the field, so callers
	 * set the status before they broadcast an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and is fresh enough;
	 * otherwise it returns null and leaves the reason in status. A cancelled load changes nothing,
	 * so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
        		// The clock is read before loading, so the age is measured from when this load
        		// started.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long queriedTime = loader.timestamp;
					long age = now - queriedTime;
					// A max age of 0 or less skips the check. With the one-day default, a
					// timestamp 90,000,000 ms before now gives an age above 86,400,000, so the
					// result is STALE and null. A timestamp in the future gives a negative age and
					// is STALE too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Playlist is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the fresh playlist here, before onHandleIntent
						// stores it in lastPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (! loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Wraps the playlist in a new loader kept in the shared loader field; with the status SAVING,
	 * onDestroy leaves that loader running. Success sends PLAYLIST_SAVED and failure sends ERROR
	 * with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(bi);
	}

	/**
	 * Null arguments are left out, so receivers get FILENAME or PLAYLIST_ID only when one was
	 * given; STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
	        bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
	        bi.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(bi);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the worker moves on and
	 * getStatus can read it from any component.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pm = getSharedPreferences("com.zalrabex.music90s.radio.Radio77450.PlaylistManager", Context.MODE_PRIVATE);
       	if (pm != null) {
      		SharedPreferences.Editor e = pm.edit();
    		if (e != null) {
    			e.putString(key, value.name());
    			e.commit();
    		}
    	}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
	 * into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = cw.getSharedPreferences("com.zalrabex.music90s.radio.Radio77450.PlaylistManager", Context.MODE_PRIVATE);
		if (pm != null) {
			if (pm.contains("STATUS"))
				status = PlaylistStatus.valueOf(
						pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Actions and broadcasts start with this prefix. Extra keys use
	 * "com.zalrabex.music90s.radio.PlaylistManager." without the Radio77450 part.
	 */
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio77450.PlaylistManager.";
	}

	/**
	 * Builds an explicit intent for this service. Its max age of 0 makes loadPlaylist skip the
	 * staleness check, so any playlist that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77450.PlaylistManager.action.LOAD", null,
        		context, Radio77450_PlaylistManager.class);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
	}

	/**
	 * Replaces the shared playlist directly; an EXPAND already in progress keeps its own copy and
	 * overwrites this value if it succeeds.
	 */
	static void setCurrentPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

}
