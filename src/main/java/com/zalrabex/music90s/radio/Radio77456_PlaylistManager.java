/*
 * Runs playlist load, save, expand and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by
 * action to loadPlaylist, savePlaylist or the inline expansion step. Each stage records a
 * PlaylistStatus through setStatus, which sets the instance field used in broadcast extras and
 * also persists the name in private shared preferences, so the static queries can read it from any
 * context. A successful load or expansion replaces the static currentPlaylist, which later SAVE
 * and EXPAND requests read. Cancel is acted on in onStartCommand on the main thread, so it can
 * flag loader or expander work that the worker is still running.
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

public class Radio77456_PlaylistManager extends IntentService  {
	/**
	 * The action and broadcast names below start with this prefix.
	 */
	public static String getActionPrefix() { return "com.zalrabex.music90s.radio.Radio77456.PlaylistManager."; } //$NON-NLS-1$
	
    private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    private static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
     * these exact strings rather than build them from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77456.PlaylistManager"; //$NON-NLS-1$
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
    
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcasts set it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast methods read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the load or save in progress; the worker replaces it, and onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once a cancel intent sets this, it stays set for the life of this instance, so any later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio77456_PlaylistManager() {
    	super("Radio77456_PlaylistManager"); //$NON-NLS-1$
    }
    
    /**
     * Returns UNKNOWN when the preference was never written; stored names come only from
     * saveStatus, which writes value.name(), so valueOf can parse them back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences manager = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((manager != null) && (manager.contains(PREF_STATUS))) {
			String name = manager.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			foundStatus = PlaylistStatus.valueOf(name);
		}
		return foundStatus;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// The broadcast methods depend on this, and they only run from onHandleIntent, which the
    	// service calls after onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String playlistCjmFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 hours; createLoadIntent sends 0, which
                // turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                Playlist playlist = null;
				// A missing or empty file name fails at once with ERROR_LOADING, and the error
				// broadcast omits the file name when it is null.
				if ((playlistCjmFile != null) && (!"".equals(playlistCjmFile))) { //$NON-NLS-1$
					playlist = loadPlaylist(playlistCjmFile, maxAgeMillisecs);
				} else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(playlistCjmFile,null);
	                return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrives mid-load is caught
				// here; a cancelled expander left from an earlier EXPAND on this instance also
				// counts.
				if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(playlistCjmFile, null);
					return;
				}
				// A null playlist means loadPlaylist already set NOT_FOUND, STALE or
				// ERROR_LOADING, and broadcastPlaylistNotLoaded sends that status as the reason.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlistCjmFile, playlist);
					return;
				} else {
					broadcastPlaylistNotLoaded(playlistCjmFile);
					return;
				}

            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String playlistCjmFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; savePlaylist reports ERROR_SAVING when none
                // has been loaded or expanded.
                savePlaylist(currentPlaylist, playlistCjmFile);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
            	// during expansion.
            	Playlist sourcePlaylist = Radio77456_PlaylistManager.currentPlaylist;
            	if (sourcePlaylist != null) {
            		String currentPlaylistId = sourcePlaylist.id;
            		// Each id must name a string array resource; the four arrays are passed
            		// together to addTracks.
            		int audioFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int formatsArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String playlistCjmFile = intent.getStringExtra(EXTRA_FILENAME);
            		// The test is only against the empty string, so a null file name with the flag
            		// set still leads to savePlaylist, which then reports ERROR_SAVING.
            		boolean saveAfterExpanding = ((!"".equals(playlistCjmFile)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); //$NON-NLS-1$

            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylist.id);
	                	return;
            		} else if (sourcePlaylist != null) {
                		Resources res = getResources();
                		if (res != null) {
		            		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);  
		            		if (expander != null) {
		                    	String[] oldAudioFiles = res.getStringArray(audioFilesArrayId);
		                    	String[] oldAudioTitles = res.getStringArray(titlesArrayId);
		                    	String[] oldAudioDescriptions = res.getStringArray(descriptionsArrayId);
		                    	String[] oldAudioFormats = res.getStringArray(formatsArrayId);
		                    	// These are reference assignments, so the expanded playlist shares
		                    	// the source's extensions, keys, publicKeys and settings objects.
		                    	expander.extensions = sourcePlaylist.extensions;
		                    	expander.keys = sourcePlaylist.keys;
		                    	expander.publicKeys = sourcePlaylist.publicKeys;
		                    	expander.settings = sourcePlaylist.settings;
		    					playlist = expander.addTracks(oldAudioFiles, oldAudioTitles, oldAudioDescriptions, oldAudioFormats)
		    						.build(); 
		            		}
                		}
            		}
					// onStartCommand can cancel the expander while addTracks or build runs; that
					// case reports CANCELLED_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The broadcast that
						// follows replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// The save runs after the expanded broadcast has replaced currentPlaylist,
						// and moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistCjmFile);
						}
					} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
					}
					return;
            	}
            	// Reached only when no current playlist exists, so there is nothing to expand and
            	// no id to report.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
				return;
            	
            } else if (ACTION_CANCEL.equals(action)) {
               // The cancel work already happened in onStartCommand; this only consumes the queued
               // intent.
               return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	String action = intent.getAction();
        	// onStartCommand runs on the main thread even while onHandleIntent is busy, so these
        	// flags reach the running loader or expander at once instead of waiting in the queue.
        	if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {        
            		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {      
            		expander.cancel();
            	}
               	stopSelf();
               	// The intent still goes to super so the base class handles it as usual.
               	return super.onStartCommand(intent, flags, startId);
        	}
        }
     	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * These helpers read the persisted status, so they answer from the last setStatus call, even
     * one made by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static Intent createLoadIntent(Context ctx, String file) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio77456_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 disables the staleness check, so a file loaded through this intent is
        // accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onDestroy() {
    	// A loader in use for saving is left alone, so destroying the service does not cancel a
    	// save; a loader or expander is cancelled only while pending or running.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistFile != null) {
	    		if ((playlistFile.isPending()) || (playlistFile.isRunning())) {        
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) { 
    		if ((expander.isPending()) || (expander.isRunning())) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
 
    private Playlist loadPlaylist(String playlistCjmFile, long maxAgeMillisecs) {
    	long now = 0;
    	Playlist playlistToLoad = null;
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
	    	try {
	    		// The age is measured from before the load started.
	    		now = System.currentTimeMillis();
	    		playlistFile.load(this, playlistCjmFile);
	    		// On cancellation the status is left at LOADING and null is returned;
	    		// onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
	    		if (playlistFile.isCancelled() ||
	    				(playlistFile.hasFailed())) {
	    			if (!playlistFile.isCancelled()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    			return null;
	    		}
	    		long fileAgeMillisecs = now - playlistFile.timestamp;
	    		// With maxAgeMillisecs 86400000 and a file written 90000000 ms earlier, the age
	    		// exceeds the limit and the result is STALE; a negative age, meaning a timestamp
	    		// later than now, is also STALE; a limit of 0 or less skips this check.
	    		if ((maxAgeMillisecs > 0) && 
	    				((fileAgeMillisecs < 0) || 
	    				(fileAgeMillisecs > maxAgeMillisecs))) {
	    			setStatus(PlaylistStatus.STALE);
	    			playlistToLoad = null;
	    			return playlistToLoad;
	    		}
	    		playlistToLoad = playlistFile.getPlaylist(this); 
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlistToLoad);
	    	} catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        	return null;
	    	} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	return null;
	    	}
    	}
    	return playlistToLoad;
    }
 
    /**
     * Every call ends in exactly one broadcast, either SAVED or an error; success means save
     * returned without an IOException, and a null playlist or a null or empty file name counts as
     * failure.
     */
    private void savePlaylist(Playlist playlist, String playlistCjmFile) {
    	boolean success = false;
    	if (playlist != null) {
    		if ((playlistCjmFile != null) && (!"".equals(playlistCjmFile))) { //$NON-NLS-1$
    	    	setStatus(PlaylistStatus.SAVING);
    	    	// Replaces the loader field, so a cancel during the save reaches this saving
    	    	// loader, while onDestroy skips it while the status is SAVING.
    	    	playlistFile = new Playlist.PlaylistLoader(playlist);
    	    	if (playlistFile != null) {
    		    	try {
    		    		playlistFile.save(this, playlistCjmFile);
    		    		success = true;
    				} catch (IOException e) {
    					e.printStackTrace();				
    				}
    	    	}
    		}
    	}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(playlistCjmFile);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistCjmFile,null);
		}
    }
    
    /**
     * The field feeds the status extra in broadcasts; the preference feeds getStatus.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences select = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (select != null) {
			SharedPreferences.Editor ed = select.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value before the next
				// step. Blocking is acceptable on the worker thread.
				ed.commit();  // true if successful
			}
		}
	}
    
    /**
     * The status extra carries the specific failure, such as ERROR_SAVING or CANCELLED_EXPANDING;
     * the file name and id are added only when non-null, so EXPAND errors carry no file name and
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(String playlistCjmFile, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistCjmFile != null) {
        	intent.putExtra(EXTRA_FILENAME, playlistCjmFile);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String playlistCjmFile, Playlist playlist) {
    	if (playlist != null) {
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Set before sending, so a receiver that calls getCurrentPlaylist sees the playlist it
        	// was notified about.
        	currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, playlistCjmFile);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Like the loaded broadcast, this sets the current playlist before sending, and it
        	// carries only the id, with no file name or status.
        	currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistNotLoaded(String playlistCjmFile) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra gives the reason the playlist was not loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistCjmFile);
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistCjmFile) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the file name; the SAVED status is readable through getStatus.
        intent.putExtra(EXTRA_FILENAME, playlistCjmFile);
    	broadcastManager.sendBroadcast(intent);
    }

}
