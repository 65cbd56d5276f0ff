package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading, saving and expanding playlists in background.
 */
public class Radio234040_PlaylistManager extends IntentService {	
	/** Most recently loaded playlist. */
	private static Playlist currentPlaylist;

	/** Handles loading and saving of local playlist files. */
	private volatile Playlist.PlaylistLoader fileTask;
	
	/** Expands the current playlist from resource arrays. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** The operation we are currently performing. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Used for broadcasting messages about playlist events. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Used to attempt cancellation of our operation. */
	private volatile boolean cancelled;
	

	/**
	 * Creates an intent that when passed to {@link #startService(Intent)} will attempt to load
	 * a local playlist. When the loading stops the appropriate broadcast event will be raised
	 * locally. The intent sets no maximum age for the file.
	 *  
	 * @param context The context used to create the intent.
	 * @param filename The filename of the playlist to be loaded.
	 * @return Intent to be passed to {@link #startService(Intent)}.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio234040_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A stored 0 means no age limit. An intent built elsewhere without this extra gets the
		// one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	/**
	 * Loads a playlist file. With a positive maximum age, older files are treated as stale.
	 * 
	 * @param filename The filename of the playlist to be loaded.
	 * @param maxAgeMillis Maximum age of the file in milliseconds; 0 or less means no limit.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) { return null; }
		Playlist playlist = null;
		try {
			final long nowMillis = System.currentTimeMillis();
			fileTask.load(this, filename);
			// Returns null without changing the status, so it stays LOADING. onHandleIntent then
			// checks for cancellation itself.
			if (fileTask.isCancelled() || fileTask.isFailed()) { return null; }
			// The current time is read before the load starts, so time spent loading does not add
			// to the age. Example: with a limit of 86,400,000 ms (one day), a file stamped
			// 90,000,000 ms earlier is STALE. A timestamp in the future gives a negative age,
			// which also counts as stale when a limit is set.
			long fileAgeMillis = (nowMillis - fileTask.timestamp);
			if (maxAgeMillis > 0 && 
				(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	
	/**
	 * Matches the ACTION_ constants, but not the EXTRA_ keys, which use a different prefix.
	 */
	public static String getActionPrefix() { return "com.brisarix.Radio234040.PlaylistManager."; }
	
	
	/**
	 * We make the current playlist available to other app components via a static field. 
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	

	/**
	 * Writes the playlist under specified filename.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// With a null filename, the error broadcast simply omits the filename extra.
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) { return; }
		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saved = new Intent();
			saved.setAction(ACTION_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	
	/**
	 * Sets status attribute and in this app process's preferences file.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows. Receivers calling isLoading or isSaving then read the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error carrying the current status.
	 * 
	 * @param filename The filename to associate with the error.
	 * @param playlistId The playlist to associate with the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, since this extra reports whatever status is current.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	
	// Static Methods -----------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * @return The most recently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// EXPANDING counts as saving too, since an expand request may end by saving the result.
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/** Status is stored in shared preferences. */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	// Template method overrides -----------------------------------------------------------

	public Radio234040_PlaylistManager() {
		// The name is given to the worker thread.
		super(Radio234040_PlaylistManager.class.getSimpleName());
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Events are broadcast only within this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

		
	@Override
	public void onDestroy() {
		// cancel loading and expanding
		if (status != PlaylistStatus.SAVING) {
			// A loader is left alone while SAVING, so an unfinished save is not cut short by
			// destruction.
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
			if (filename == null || (filename != null && "".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins even if the load succeeded. No loaded broadcast is sent, and
			// currentPlaylist is not replaced.
			if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;				
			}
			if (playlist != null) {
				if (playlist != null) {
					// make playlist available to internal components
					currentPlaylist = playlist;
					// Sent only after currentPlaylist is set, so receivers can read the new
					// playlist.
					Intent loaded = new Intent();			// broadcast the success
					loaded.setAction(ACTION_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}		
			} else {
				Intent unloaded = new Intent();			// broadcast failure
				unloaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				unloaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the failure reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
				// loader failed without throwing.
				unloaded.putExtra(EXTRA_STATUS, status.name());
				unloaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(unloaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Reads the static field once, so the whole expansion works on one playlist even if it
			// is replaced meanwhile.
			final Playlist toExpand = currentPlaylist;
			String playlistId = null;
			if (toExpand != null) {
				playlistId = toExpand.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) && 
										  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);		
	
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
				} else if (toExpand != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title); 
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata other than id and title is carried over from the playlist
							// being expanded.
							expander.description = toExpand.description;
							expander.repeatMode = toExpand.repeatMode;
							expander.author = toExpand.author;
							expander.shuffleMode = toExpand.shuffleMode;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					// Set before saving; savePlaylist then moves the status on to SAVING and
					// SAVED, or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = newPlaylist; // the expanded playlist becomes current
						expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					if (saveAfter) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}							
			}  else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);	
				broadcastError(null, null);
			}				
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			Playlist toSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(toSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();		
			if (ACTION_CANCEL.equals(action)) {
                // CANCEL is acted on here rather than in onHandleIntent because IntentService runs
                // onHandleIntent one intent at a time on a worker thread, so a queued CANCEL would
                // only arrive after the current load or expand had finished. This runs at once on
                // the main thread, which is why the shared fields are volatile. The flag stays
                // true for the rest of this instance's life.
                cancelled = true;
    			if (fileTask != null) {
    				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
				stopSelf();
			}
		}
		// CANCEL is still handed on and queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	// Constants ----------------------------------------------------------------------------
	
	static final String ACTION_LOAD = "com.brisarix.Radio234040.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.brisarix.Radio234040.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.brisarix.Radio234040.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.brisarix.Radio234040.PlaylistManager.action.CANCEL";
	
	static final String ACTION_PLAYLIST_LOADED = "com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.brisarix.Radio234040.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.brisarix.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.brisarix.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.brisarix.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.brisarix.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brisarix.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.brisarix.Radio234040.PlaylistManager";
	private static final String STATUS = "STATUS"; 
}
