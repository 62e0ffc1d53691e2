/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a file through a PlaylistLoader and can
 * reject it as stale by age. Expand builds a new playlist from the current one plus four
 * string-array resources. Save writes the current playlist through a loader that wraps it. The
 * static current playlist links these steps: a successful load or expand stores it, and later
 * expand or save intents read it. Each step records a PlaylistStatus in memory and in private
 * shared preferences, so other components can follow progress through getStatus and the is…
 * helpers.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112562_PlaylistManager extends IntentService {
	   /**
	    * Request actions. ACTION_CANCEL is acted on in onStartCommand on the main thread, while
	    * the other three are handled in order by onHandleIntent.
	    */
	   private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.LOAD";
	   private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.EXPAND";
	   private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.SAVE";
	   private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.CANCEL";

	   /**
	    * Outcome actions, sent through LocalBroadcastManager so only receivers in this app process
	    * get them; every outgoing intent also carries CATEGORY_DEFAULT.
	    */
	   private static final String ACTION_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_LOADED";
	   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	   private static final String ACTION_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	   private static final String ACTION_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_SAVED";
	   private static final String ACTION_ERROR = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.ERROR";
	  
	   /**
	    * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are public because receivers read them
	    * from the broadcasts; EXTRA_STATUS holds a PlaylistStatus name.
	    */
	   public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	   private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	   private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	   private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	   public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	   public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	    /**
	     * Private preferences file holding a single entry under KEY_STATUS, the name of the latest
	     * PlaylistStatus, which outlives this service instance.
	     */
	    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager";
	    private static final String KEY_STATUS = "STATUS";
	    /**
	     * Prefix shared by the action strings above; the EXTRA keys use a different prefix and do
	     * not begin with it.
	     */
	    public static String getActionPrefix() {
	        return "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.";
	    }

	   
	   /**
	    * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	    * volatile; broadcasts copy its name into EXTRA_STATUS.
	    */
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   /**
	    * Static, so it outlives each service instance and is shared across the process; the load
	    * and expand broadcast helpers set it, and expand and save read it.
	    */
	   private static Playlist currentPlaylist;
	   /**
	    * The loader and expander in use are kept in fields so the main-thread code in
	    * onStartCommand and onDestroy can cancel them mid-run.
	    */
	   private volatile Playlist.PlaylistLoader loader;
	   private volatile Playlist.PlaylistExpander expander;
	   /**
	    * Set by a cancel intent; nothing in this class clears it, so it stays true for the rest of
	    * this instance's life.
	    */
	   private volatile boolean cancelled;
	   private LocalBroadcastManager broadcastManager;


	   public Radio112562_PlaylistManager() {
		  // The name passed to IntentService labels its worker thread.
		  super(Radio112562_PlaylistManager.class.getSimpleName());
	   }

	   /* Sets the global current Playlist to the specified Playlist.*/
	   static void	setCurrentPlaylist(Playlist playlist) {
		   currentPlaylist = playlist;
	   }

	   /** Returns the global current Playlist or null if no current Playlist. */
	   static Playlist getCurrentPlaylist() {
			return currentPlaylist;
	   }

	    /** Returns the current PlaylistStatus stored in shared preferences. */
	    static PlaylistStatus getStatus(ContextWrapper context) {
	        // Defaults to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException
	        // if the stored text is not a PlaylistStatus name.
	        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        if (sharedPreferences != null) {
	            if (sharedPreferences.contains(KEY_STATUS)) {
	                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	            }
	        }
	        return status;
	    }

        /** Returns true if a Playlist is currently being expanded. */
	    static boolean isExpanding(ContextWrapper context) {
	    	// Reads the persisted value, so it reflects the last setStatus call even after the
	    	// service that made it has stopped.
	    	return getStatus(context) == PlaylistStatus.EXPANDING;
	    
	    }
	    /** Returns true if a Playlist is currently being saved or expanded. */
	    static boolean isSavingOrExpanding(ContextWrapper context) {
	        PlaylistStatus status = getStatus(context);
	        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	    }

        /** Returns true if a Playlist is currently being loaded or expanded. */
	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	        PlaylistStatus status = getStatus(context);
	        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;	
	    }
	    
	    @Override
	   public void onCreate() {
	      super.onCreate();
	      // Get an instance of the local broadcast manager
	      broadcastManager = LocalBroadcastManager.getInstance(this);
	   }

	   
	   @Override
	   public void onDestroy() {
			// During SAVING the loader wraps a playlist being written and is left untouched;
			// otherwise a running or pending loader is marked CANCELLED.
			if (status != PlaylistStatus.SAVING && loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
			}

			// The expander is cancelled whatever the status.
			if (expander != null) {
				if (expander.isRunning() || expander.isPending()) {
					expander.cancel();
				}
			}

		super.onDestroy();
	   }

	   /**
	    * Creates an Intent to load the playlist with the specified file name.
	    */
	   static Intent createLoadIntent(Context context, String filename) {
		   Intent intent = new Intent(ACTION_LOAD, null, context, Radio112562_PlaylistManager.class);
		   intent.putExtra(EXTRA_FILENAME, filename);
		   // A max age of 0 turns off the staleness test in loadPlaylist, so a load started from
		   // this intent never ends STALE; an intent without this extra gets one day.
		   intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		   
		   return intent;
	   }
	   
	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
			// Runs on the main thread before the intent is queued, so a cancel reaches the loader
			// or expander while onHandleIntent is still busy with an earlier request.
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null && ACTION_CANCEL.equals(action)) {
					// Set cancelled flag to true.
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// Begin shutdown process for this Service.
					stopSelf();
				}
			}
			// The cancel intent is still passed to super and queued; onHandleIntent matches no
			// branch for it and does nothing.
			return super.onStartCommand(intent, flags, startId);
		}
	   
	   @Override
	   protected void onHandleIntent(Intent intent) {
		   
		  // Runs on the single worker thread, one intent at a time, in arrival order.
		  if (intent != null) {
			 final String action = intent.getAction();
			 if (ACTION_LOAD.equals(action)) {
			
			    // LOADING is persisted first so that isLoadingOrExpanding reports true while the
			    // file is read.
			    setStatus(PlaylistStatus.LOADING);
				   
				//Gets Intent extra values
				final String filename = intent.getStringExtra(EXTRA_FILENAME);		   
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		         		        
		        // Check if filename is null or empty.
		        if (filename == null || "".equals(filename)) {
					// Status is set before broadcastError because the broadcast copies the
					// in-memory status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast an error.
					broadcastError(filename, null);
		        } else {
		        	
		        	// Load the Playlist into memory.
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
		            // Was the Loader cancelled during loading?
		            final boolean wasCancelled = cancelled
		                    || (loader != null && loader.isCancelled())
		                    || (expander != null && expander.isCancelled());
		            // Cancellation is checked before the result, so even a non-null playlist is
		            // dropped and CANCELLED_LOADING is reported.
		            if (wasCancelled) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            } else if (playlist != null) {
		            	// Status is already FRESH from loadPlaylist; the helper also makes this
		            	// playlist current.
		            	broadcastPlaylistLoaded(filename, playlist);
		            } else {
		                // Broadcast that the playlist was not loaded.
			            final Intent broadcast = new Intent();
			            // status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, and receivers read it from EXTRA_STATUS.
			            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcast.putExtra(EXTRA_STATUS, status.name());
		            	broadcast.putExtra(EXTRA_FILENAME, filename);
		            	broadcastManager.sendBroadcast(broadcast);
		                
		            }
		        }		   
		   } else if (ACTION_EXPAND.equals(action)) {
		     
		       setStatus(PlaylistStatus.EXPANDING);
			   
			   //Get the current Playlist to be expanded.
			    final Playlist playlist = getCurrentPlaylist();
		            
		        // If a playlist is loaded, begin expanding it.
		    	if (playlist != null) {        
		      
		        	// The id is captured now so the error broadcasts below can name the source
		        	// playlist.
		        	String playlistId = playlist.id;
		        	Playlist expanded = null;
			        //Gets Intent extra values
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        
			        // Saving needs the flag and a filename that is not empty. A null filename
			        // passes this test, and savePlaylist then reports ERROR_SAVING.
			        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			        	&& !"".equals(filename);
			              
		        	// First check if not cancelled already.
		            if (cancelled) {
		                   // An earlier cancel stops the work before any resources are read, and
		                   // the early return skips the outcome checks below.
		                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                   broadcastError(null, playlist.id);
		                   return;
		                } else if (playlist != null) {       	
		                        //Load items from string resources
		                        Resources resources = getResources();
		                        if (resources != null) { 
					            // Create an expander to expand the Playlist.
					            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					            if (expander != null) {
					            	String[] files = resources.getStringArray(filesResId);
					            	String[] titles = resources.getStringArray(titlesResId);
					            	String[] descriptions = resources.getStringArray(descriptionsResId);
					            	String[] trackTypeNames = resources.getStringArray(trackTypesResId);
					            	// Source metadata is copied so the expanded playlist keeps the
					            	// origin of the one it came from.
					            	expander.sourceUrl = playlist.sourceUrl;
					            	expander.sourceTitle = playlist.sourceTitle;
					            	expander.sourceType = playlist.sourceType;
					            	expander.sourceExtra = playlist.sourceExtra;
					            	expanded = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
					        	}
		                        }
		                }
		            // Was the expander cancelled during expanding?
		            final boolean wasCancelled = expander != null && expander.isCancelled();
		            // Checked before expanded, so a cancelled expander is reported as
		            // CANCELLED_EXPANDING whatever build returned.
		            if (wasCancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		            } else if (expanded != null) {
		            	// EXPANDED is set before AudioService is told and the broadcast makes the
		            	// playlist current; an optional save then moves status on to SAVING and
		            	// then SAVED or ERROR_SAVING.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(expanded);
			    		if (expanded != null) {
			    			broadcastPlaylistExpanded(expanded);
			    		}
			    		if (saveAfterExpanding) {
	  		                savePlaylist(expanded, filename);
		            	} 
		            } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }
		        } else {
	                // With no current playlist there is no id or filename to report.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
		        }
		       
		   } else if (ACTION_SAVE.equals(action)) {
				     
		       setStatus(PlaylistStatus.SAVING);
			  
		       //Get the current Playlist to be saved.
			   Playlist playlist = getCurrentPlaylist();
		       
			   //Gets Intent extra values
			   final String filename = intent.getStringExtra(EXTRA_FILENAME);		   
		       // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
		       // savePlaylist.
		       savePlaylist(playlist, filename);
		   }
		  }
		   
	   }
	   
	   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
           // Assigned to the field first so the cancel paths can reach it during the load.
           loader = new Playlist.PlaylistLoader();
           Playlist playlist = null;
           if (loader != null) {
        	   PlaylistStatus errorStatus;
        	   try {

            	// Taken before loading, so the measured age does not include the time the read
            	// itself took.
            	long timeOfLoad = System.currentTimeMillis();
                // Load the playlist data.
                loader.load(this, filename);
  
                // Only use the Playlist if loading was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Determine if the Playlist is old.
                    long age = timeOfLoad - loader.timestamp;
                    // With a one-day limit and a timestamp 36 hours before timeOfLoad, the age is
                    // over the limit, so the result is STALE. A timestamp after timeOfLoad gives a
                    // negative age, also STALE. A limit of 0 or less skips the test. playlist is
                    // still null on this return.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Extract the Playlist from the loader.
                    playlist = loader.getPlaylist(this);  
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    // A cancelled load leaves status at LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            	} catch (FileNotFoundException e) {
            		// FileNotFoundException is caught ahead of its parent IOException, so a
            		// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            		errorStatus = PlaylistStatus.NOT_FOUND;
            	} catch (IOException ioe) {
            		ioe.printStackTrace();
            		errorStatus = PlaylistStatus.ERROR_LOADING;
            	}
            	// Reached only after an exception, so playlist is still null.
            	setStatus(errorStatus);
           }
           return playlist;
	   }
	   
	   private void savePlaylist(Playlist playlist, String filename) {
		   // A null playlist or a null or empty filename skips the write and falls through to
		   // ERROR_SAVING.
		   if (playlist != null && filename != null && !"".equals(filename)) {
		   	// Set current status to SAVING and reset the Loader.
		    setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field with one wrapping the playlist; because status is SAVING,
	        // onDestroy leaves it alone.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
        	}
	        try {
        	   	//Saves list items to file:
	        	loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	                return;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
		   }
		   // Reached on rejected input or after an IOException; the error broadcast leaves out the
		   // filename when it is null.
		   setStatus(PlaylistStatus.ERROR_SAVING);
		   broadcastError(filename, null);
	   }
	   
	    /** Stores the status in shared preferences and in memory. */
	    private void setStatus(PlaylistStatus status) {
	        // Memory is set first, then preferences; broadcasts read the in-memory value, so
	        // callers set status before broadcasting.
	        this.status = status;
	        // Store the status in shared preferences.
	        putStatus(KEY_STATUS, status);
	    }
	    
	    /**
	     * Stores the specified name-value pair in shared preferences.
	     */
		private void putStatus(String name, PlaylistStatus value) {
			SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (sp != null) {
				// commit writes synchronously on the worker thread, so the new status is stored
				// before setStatus returns and getStatus sees it.
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putString(name, value.name());
					// Commit the change.
					editor.commit();
				}
			}
		}
	    
	    /**
	     * Broadcasts that an error has occurred while handling a playlist.
	     */
	    private void broadcastError(String filename, String playlistId) {
	        // Broadcast a PlaylistManager error.
	        final Intent intent = new Intent();
	        intent.setAction(ACTION_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Carries the in-memory status, so the matching setStatus call must come first.
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) {
	        	intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null) {
		        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcastManager.sendBroadcast(intent);
   
	    }
	    
	    /** Broadcasts that the specified playlist was loaded. */
	    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
	    	if (playlist != null) {
	            Intent intent = new Intent();
	            intent.setAction(ACTION_PLAYLIST_LOADED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The playlist is made current before sending, so a receiver calling
	            // getCurrentPlaylist gets this one.
	            setCurrentPlaylist(playlist);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(intent);
	    	}
	    }
	    
	    /** Broadcasts that the specified playlist was expanded. */
	    private void broadcastPlaylistExpanded(Playlist playlist) {
	    	if (playlist != null) {
	            Intent intent = new Intent();
	            intent.setAction(ACTION_PLAYLIST_EXPANDED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The expanded playlist replaces the current one before receivers are told.
	            setCurrentPlaylist(playlist);
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(intent);
	    	}
	    }

	    /**
	     * Broadcasts that the given playlist filename was saved.
	     */
	    private void broadcastPlaylistSaved(String filename) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries only the filename, with no status or playlist id.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
	    }

}
