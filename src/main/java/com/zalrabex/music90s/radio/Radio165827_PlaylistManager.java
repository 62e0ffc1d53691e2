/*
 * Runs playlist load, expand and save requests that arrive as Intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. A load goes through
 * loadPlaylist, which uses a Playlist.PlaylistLoader and checks the file's age. An expand builds a
 * new playlist from the current one plus four string-array resources. A save writes a playlist
 * with a fresh loader. The current playlist is a static field shared in the process, and every
 * status change goes through setStatus, which also stores it in SharedPreferences for getStatus;
 * cancel requests skip the queue in onStartCommand.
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

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Status
 * is mirrored into SharedPreferences so other components can read it through getStatus without
 * binding.
 */
public class Radio165827_PlaylistManager extends IntentService {

    
    /**
     * Replaced by a successful load or expand and read by expand and save, so those actions work
     * on whatever was last made current.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because onStartCommand runs on the main thread and writes cancelled and
     * touches loader and expander while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    // String keys in SharedPrefs file 
    private static final String STATUS = "STATUS";

    public Radio165827_PlaylistManager() {
        super("Radio165827_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; intents without this
     * extra get the one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName ) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio165827_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A missing or empty name ends with ERROR_LOADING; the error broadcast then
                // carries no FILENAME when the name is null.
                if (fileName==null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over a result: if the service flag, the loader or the last
                // expander is cancelled, a returned playlist is discarded and the current playlist
                // is kept.
                if (cancelled || (loader!=null && loader.isCancelled()) ||
                	(expander!=null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                }
                else if (loadedPlaylist != null) {
                	setCurrentPlaylist(loadedPlaylist);
                	
                    // The loaded broadcast carries both the file name and the new playlist's id.
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(FILENAME, fileName);
                    msg.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                else { // loadedPlaylist==null
                    // EXTRA_STATUS holds the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so listeners can tell why.
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a loaded current playlist; without one the request ends as
            	// ERROR_EXPANDING.
            	Playlist orig = getCurrentPlaylist();
            	if (orig == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String origId = orig.id;
            	Playlist expanded = null;
            	// Missing resource ids default to 0; each id must name a string-array, since
            	// getStringArray throws Resources.NotFoundException for an id that does not exist
            	// and nothing here catches it.
            	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(FILENAME);
            	// Example: FILENAME "list" with SAVE_AFTER_EXPANDING true gives save=true; a null
            	// FILENAME also passes the empty-string test, but savePlaylist then rejects it and
            	// reports ERROR_SAVING.
            	boolean save = ! "".equals(fileName) &&
            			intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, orig.id);
                	return;
            	}
            	else if (orig!=null) {
            		Resources res = getResources();
            		if (res != null) {
                		expander = new Playlist.PlaylistExpander(orig.id,
                				orig.title);
                		if (expander != null) {
                			String[] titles;
                			String[] descriptions;
                			String[] trackTypes;
                			String[] files = res.getStringArray(filesResId);
                			titles = res.getStringArray(titlesResId);
                			descriptions = res.getStringArray(descriptionsResId);
                			trackTypes = res.getStringArray(trackTypesResId);
                	    	// Metadata is copied before addTracks and build so the expanded
                	    	// playlist keeps orig's description, date, author and version.
                	    	expander.description = orig.description;
                	    	expander.date = orig.date;
                	    	expander.author = orig.author;
                	    	expander.version = orig.version;
                			expanded = expander.addTracks(files,
                					titles, descriptions,
                					trackTypes).build();
                		}
            		}
            	}
            	// A cancel during addTracks or build is checked before the result is used, so a
            	// cancelled expansion is never made current.
            	if ((expander != null) && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, origId);
            	}
            	else if (expanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService gets the expanded playlist before it is made current.
                	AudioService.onPlaylistExpanded( expanded );

                    if (expanded != null) {
                    	setCurrentPlaylist(expanded);
                    	
                        // Notify that orig has been expanded and replaced by expanded.
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    
                    // Saving writes the expanded playlist, which is current by now; savePlaylist
                    // sets SAVING and then SAVED or ERROR_SAVING itself.
                    if (save) {
                        savePlaylist(expanded, fileName);	
                    }
            	}
            	else { // expanded==null
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, origId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever is current; a null current playlist or a missing file name ends
            	// as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist orig = getCurrentPlaylist();
            	String fileName = intent.getStringExtra(FILENAME);
            	savePlaylist(orig, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handle ACTION_CANCEL here (instead of onHandleIntent) so the
    	// cancellation takes effect without waiting for an ongoing operation
    	// (eg load or expand) to complete.
    	if ( (intent != null) &&
    		 ACTION_CANCEL.equals(intent.getAction()) )
    	{
	    	// Set first so the checks in onHandleIntent see the cancel even when no loader or
	    	// expander exists yet.
	    	cancelled = true;
	    	if (loader != null) {
	    		// The loader is cancelled by writing its state directly, while the expander uses
	    		// cancel().
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	// stopSelf with no id stops the service and leads to onDestroy, which also cancels
	    	// pending or running work.
	    	stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	        try {
				// The time is taken before opening, so the time spent loading does not count
				// toward the file's age.
				long timeBeforeOpening = System.currentTimeMillis();
				loader.load(this, fileName);
				if (! (loader.isCancelled() || loader.hasFailed())) {
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before opening is STALE; a negative age, from a timestamp
					// after the opening time, is also STALE unless maxAgeMillis <= 0.
					long loadFileAgeMillis =
						timeBeforeOpening - loader.timestamp;
					if ((maxAgeMillis <= 0)
							|| ((loadFileAgeMillis >= 0)
									&& (loadFileAgeMillis <= maxAgeMillis))) {
						result = loader.getPlaylist(this);
						
			        	setStatus(PlaylistStatus.FRESH);
			        	
					    // Notify AudioService that playlist has changed.
		                AudioService.onPlaylistLoaded(result);
					}
					else { // age<0 || (maxAgeMillis>0 && age>maxAgeMillis)
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
    	}
        
        return result;
    }
    
    // Intent action to load a named playlist file
    private static final String ACTION_LOAD =
    	  "com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.LOAD";
    
    // Intent action to expand a playlist
    private static final String ACTION_EXPAND =
    	  "com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.EXPAND";
    
    // Intent action to save a playlist
    private static final String ACTION_SAVE =
    	  "com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.SAVE";
    
    // Intent action to cancel a playlist operation (load, expand, save)
    private static final String ACTION_CANCEL =
    	  "com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.CANCEL";
    
    /**
     * Returns UNKNOWN until putStatus has stored a value; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER, MODE_PRIVATE);
    	if ((sp != null) && (sp.contains(Radio165827_PlaylistManager.STATUS))) {
        	result = PlaylistStatus.valueOf(sp.getString(Radio165827_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name( )));
    	}
    	return result;
    }
    
    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the stored copy is what getStatus reads from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	this.putStatus(Radio165827_PlaylistManager.STATUS, status);
    }

	private static final String PLAYLISTMANAGER = "com.zalrabex.music90s.radio.Radio165827.PlaylistManager";

	/**
	 * Every ACTION_ and BROADCAST_ string here starts with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return PLAYLISTMANAGER + ".";
	}
	
    private static final String BROADCAST_PLAYLIST_LOADED =
    		PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
    		PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
    		PLAYLISTMANAGER + ".broadcast.ERROR";

    private static final String FILENAME =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_STATUS =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    
    private static final String PLAYLIST_ID =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String MAX_AGE_MILLISECS =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String FILES_RES_ID =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String TITLES_RES_ID =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String DESCRIPTIONS_RES_ID =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String TRACK_TYPES_RES_ID =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String SAVE_AFTER_EXPANDING =
    		"com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}

	/**
	 * Each of these checks reads SharedPreferences again, so it reflects the last status committed
	 * by setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) ||
    		   (status == PlaylistStatus.EXPANDING); 
    }

	static boolean isSavingOrExpanding( ContextWrapper context ) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) ||
    		   (status == PlaylistStatus.EXPANDING); 
    }

	static void setCurrentPlaylist( Playlist currentPlaylist )
	{
		Radio165827_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, the max age used when a load intent has no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    @Override
    public void onCreate( ) {
    	super.onCreate( );
    	// Every broadcast uses this manager, so it must exist before onHandleIntent runs; the
    	// service lifecycle calls onCreate first.
    	broadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
	@Override
	public void onDestroy( )
	{
        // savePlaylist reuses the loader field, so skipping this while SAVING leaves an
        // in-progress save running; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        }
		if ( (expander!=null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel( );
		}
		super.onDestroy( );
	}

    /**
     * Only a save that returns without IOException reaches SAVED and the saved broadcast; a null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		try {
            if ( (playlist != null) &&
            	 (fileName != null) &&
            	 (! "".equals(fileName)) )
            {
                setStatus(PlaylistStatus.SAVING );
				// Replacing the loader field lets a later cancel or onDestroy reach this save's
				// loader.
				loader = new Playlist.PlaylistLoader( playlist );
				if (loader == null) {
					return;
				}
				loader.save(this, fileName);

		        setStatus(PlaylistStatus.SAVED);

            	broadcastPlaylistSaved(fileName);

		        return;
		    	
            }
        } catch (IOException e) {
			e.printStackTrace();
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}

    private void broadcastPlaylistSaved(String fileName)
	{
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(FILENAME, fileName);
		broadcastManager.sendBroadcast(msg);
	}
    /**
     * Stores PlaylistManager status in SharedPreferences state
     * accessible (ie by Radio) without binding to this Service.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
    	// commit writes synchronously, so getStatus sees the new status as soon as this returns.
    	SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER, MODE_PRIVATE);
    	if (sp != null) {
        	SharedPreferences.Editor editor = sp.edit();
        	if (editor != null) {
	        	editor.putString(key, status.name());
	        	editor.commit();
        	}
    	}
	}
    /**
     * EXTRA_STATUS takes the current status name, so callers set the error status before calling;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
	{
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			msg.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			msg.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}
}
