/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request sets flags on the main thread at once, so it can reach work that is already
 * running. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any context.
 * Outcomes go out as local broadcasts that carry a file name, a playlist id or a status name. A
 * loaded or expanded playlist is kept in a static field and handed to AudioService; expand and
 * save both work from that field, so a load or setCurrentPlaylist must come first.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests (like loading and saving playlist asynchronously) in
 * a service on a separate handler thread.
 */
public class Radio234035_PlaylistManager extends IntentService {
	/**
	 * Replaced by a new loader on each load or save. The main thread marks it CANCELLED from
	 * onStartCommand or onDestroy while the worker thread uses it, and volatile makes the current
	 * reference visible to both threads.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand for a CANCEL intent and never cleared in this instance. Once it is
	 * true, any later load or expand handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "com.brisarix.Radio234035.PlaylistManager.";
	private static final String ACTION_BASE_NAME  = "action.";
	private static final String BROADCAST_BASE_NAME = "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_BASE_NAME + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_BASE_NAME + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_BASE_NAME + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_BASE_NAME + "CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_BASE_NAME + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
	
	private static final String PREFERENCES_NAME = "com.brisarix.Radio234035.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.brisarix.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// one day
	private static final long MAX_PLAYLIST_CACHE_MILLISECS = 86400000L;
	
	public Radio234035_PlaylistManager() {
		super("Radio234035_PlaylistManager");
    }
	
	/**
	 * Builds an explicit ACTION_LOAD intent. A max age of 0 turns off the staleness check, because
	 * loadPlaylist only applies it when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilePath) {
		Intent intent = new Intent(Radio234035_PlaylistManager.ACTION_LOAD, null, context, Radio234035_PlaylistManager.class);
    	intent.putExtra(Radio234035_PlaylistManager.EXTRA_FILENAME, playlistFilePath);
    	
    	intent.putExtra(Radio234035_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    	return(intent);
	}

    /**
     * Returns the playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If
     * the loader ends cancelled or failed, it also returns null but leaves the status as the
     * caller set it. For example, with a max age of 86400000 and a file timestamp 90000000 ms old,
     * the age exceeds the limit, so the status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistLoader();
        if(null != this.playlistStore) {
            try {
                // The time is taken before load so that time spent reading the file does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if(!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    long age = currentTime - this.playlistStore.timestamp;
                    // A negative age means the stored timestamp is later than now, and such a
                    // playlist is treated as stale too.
                    if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistStore.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist in the static
                    // field.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
    }
    
    public static String getActionPrefix() {
 	   return ACTION_PREFIX;
    }
    
    private static Playlist loadedPlaylist;
    
    static void setCurrentPlaylist(Playlist value) {
    	loadedPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a fresh loader so that cancel and onDestroy
     * act on the saving loader. On success the status goes SAVING then SAVED, and the file name is
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename) ) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    		return;
    	}
    	this.setStatus(PlaylistStatus.SAVING);
    	
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (null != this.playlistStore) {
			try {
				this.playlistStore.save(this, filename);
	    		this.setStatus(PlaylistStatus.SAVED);
	        	
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
	    		broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
        }
    }

	/**
	 * The name is stored with commit(), which writes synchronously, so the static getters in other
	 * components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
    	this.status = value;
    	SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(null != editor) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}        	
        }
    }
    
    /**
     * The status extra comes from the field, so callers call setStatus first; null arguments are
     * left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != fileName) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the field, so it works without an instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.EXPANDING;
        return(status == Radio234035_PlaylistManager.getStatus(contextWrapper));
    }
    
    /**
     * EXPANDING counts as loading because expand replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio234035_PlaylistManager.getStatus(contextWrapper);
        return((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
    /**
     * EXPANDING also counts as saving, since an expand request can save its result afterwards.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio234035_PlaylistManager.getStatus(contextWrapper);
        return((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));	// in case we're saving while expanding
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    
    static Playlist getCurrentPlaylist() {
        return(loadedPlaylist);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
		// Every broadcast goes through this manager, so broadcasts can only be sent after
		// onCreate.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish, while an expander
		// is cancelled in every case.
		if(PlaylistStatus.SAVING != status) {
        	if((null != this.playlistStore) &&(this.playlistStore.isPending() || this.playlistStore.isRunning())) {
	            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
		}
    	if((null != this.playlistExpander) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent) {
			return;
		}
		
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is set before the path is checked, so an empty path moves the status from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// Load the playlist file.
			final String filePath = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0, which disables the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_CACHE_MILLISECS);
            if(!TextUtils.isEmpty(filePath)) {
				Playlist playlist = this.loadPlaylist(filePath, maxAgeMillis);

				// Cancellation is checked first, so it wins even when loadPlaylist returned a
				// playlist. The expander flag left over from an earlier expand counts as well.
				if(this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
		    		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filePath, null);
				} else if(null != playlist) {
	        		if(null != playlist) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        			// The static field is set before sending, so receivers that call
	        			// getCurrentPlaylist get the new playlist.
	        			loadedPlaylist = playlist;
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
                } else {
        			// A null result without cancellation reaches this branch. Receivers tell the
        			// cause apart by the status extra, which can be STALE, NOT_FOUND or
        			// ERROR_LOADING, or LOADING when the loader failed.
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

        			broadcastManager.sendBroadcast(broadcastIntent);
				}
            } else {
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filePath, null);
            }
		} else if(ACTION_EXPAND.equals(action)) {
    		this.setStatus(PlaylistStatus.EXPANDING);

    		// Expansion starts from the static playlist, so a load or setCurrentPlaylist must have
    		// happened first.
    		Playlist playlistToExpand = loadedPlaylist;
    		if(null == playlistToExpand) {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        		return;
    		}
    		String expandedPlaylistId = playlistToExpand.id;
	    	
	    	// Callers must supply all four array ids. The 0 default is not a valid resource id,
	    	// and getStringArray throws Resources.NotFoundException for it.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	        String filePath = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty path turns saving off. A null path passes this test, and savePlaylist then
	        // rejects it with ERROR_SAVING.
	        boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        
	    	Playlist expandedPlaylist = null;
        	if(cancelled) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlistToExpand.id);
        	} else {
		    	if(null != playlistToExpand) {
		    		Resources resources = this.getResources();
		    		if(null != resources) {
				    	// The builder keeps the original id, title and metadata. addTracks
				    	// receives the four arrays as parallel lists, one entry per track.
				    	this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
				    	
		    	        if(null != this.playlistExpander) {
			    	    	String[] showFilenames = resources.getStringArray(filesResId);
			    	    	String[] showTitles = resources.getStringArray(titlesResId);
			    	    	String[] showDescriptions = resources.getStringArray(descriptionsResId);
			    	    	String[] trackTypes = resources.getStringArray(trackTypesResId);
				        	this.playlistExpander.description = playlistToExpand.description;
				    		this.playlistExpander.image = playlistToExpand.image;
				    		this.playlistExpander.author = playlistToExpand.author;
				    		this.playlistExpander.category = playlistToExpand.category;
		
				    		expandedPlaylist = this.playlistExpander.addTracks(showFilenames, showTitles, showDescriptions, trackTypes).build();
		    	        }
		    		}
		    	}
        	}
    		// The cancel flag is checked after build because onStartCommand can cancel the builder
    		// from the main thread while it is building.
    		if((null != this.playlistExpander) && this.playlistExpander.isCancelled()) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, expandedPlaylistId);
    		} else if(null != expandedPlaylist) {
        		this.setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(expandedPlaylist);

            	if(null != expandedPlaylist) {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        			// Replacing the static playlist means a later SAVE request writes the expanded
        			// version.
        			loadedPlaylist = expandedPlaylist;
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

        			broadcastManager.sendBroadcast(broadcastIntent);
            	}
            	
		    	// The save runs after the expanded broadcast, so the status moves EXPANDED, then
		    	// SAVING, then SAVED or ERROR_SAVING.
		    	if(saveAfterExpanding) {
		    		this.savePlaylist(expandedPlaylist, filePath);
		    	}
    		} else {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, expandedPlaylistId);
    		}
		} else if(ACTION_SAVE.equals(action)) {
    		// The playlist saved is whatever the static field holds when this request reaches the
    		// worker thread.
    		this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// flagging the loader and expander here reaches work already in progress. stopSelf leads
		// to onDestroy, which cancels again. The CANCEL intent is still passed to super and
		// queued, and onHandleIntent does nothing with it.
		if((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
	    	if(null != this.playlistStore) {
	            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if(null != this.playlistExpander) {
	    		this.playlistExpander.cancel();
	    	}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
