/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it on
 * a worker thread, reporting each outcome through local broadcasts. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE one at a time. CANCEL is acted on in onStartCommand on the main thread, so
 * it can flag the running loader or builder before the queue reaches it. Status is written both to
 * a volatile field and to private SharedPreferences, which lets the static isLoading, isSaving and
 * isExpanding helpers read it without a service instance. The loaded or expanded playlist lives in
 * a static field, and EXPAND fails unless a load or setCurrentPlaylist has set it first.
 */
package com.brisarix;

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
 * Intent service for loading, saving, and expanding playlists.
 */
public class Radio234029_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.brisarix.Radio234029.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.brisarix.PlaylistManager.";
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * CANCEL is handled in onStartCommand; when it is later dequeued, onHandleIntent has no branch
	 * for it and does nothing.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// Maximum age of a loaded playlist before it counts as stale
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; it applies only when a
	 * load intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance between intents and is shared with the static
	 * getters.
	 */
	private static Playlist currentPlaylist;

	public Radio234029_PlaylistManager() {
		super("Radio234029_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist
	 * @param filename name of the playlist file
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Radio234029_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check in loadPlaylist, so intents built here
        // accept a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or IO error. On cancellation or
     * failure the status is left as the caller set it, and onHandleIntent checks cancellation
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
            	// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before
            	// timeNow, age exceeds the limit and the result is STALE. A timestamp in the
            	// future gives a negative age, which also counts as stale.
            	long timeNow = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (loader.isCancelled() || loader.isFailed()) return playlist;
                long age = timeNow - loader.timestamp;
                if (maxAgeMillisecs > 0) {
                    if (age < 0 || age > maxAgeMillisecs) {
                        // Playlist is not fresh enough so ignore it
                    	setStatus(PlaylistStatus.STALE);
                    	return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller stores it as current and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return null;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file.
	 * @param playlist expanded playlist
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast
		// and no write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means onDestroy and CANCEL act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);  
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saveIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static status readers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.brisarix.Radio234029.PlaylistManager", MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor edit = settings.edit();
		if (edit == null) return;
		edit.putString("STATUS", newStatus.name());
		edit.commit();
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send broadcast notifying the caller of the error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status before calling, so this extra tells receivers which kind
		// of error occurred.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts here and in isSaving, so both return true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.brisarix.Radio234029.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Allow save operation to complete before terminating
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) { // load only, playlist is not expanded
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over a result: a CANCEL that arrives during the load reports
			// CANCELLED_LOADING even if a playlist was returned. A cancelled expander left from an
			// earlier expand also triggers this.
			if (cancelled || (loader != null && loader.isCancelled())
			|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed or cancelled without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) { // expand current playlist
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
            // The local copy shadows the static field, so the rest of this branch works on one
            // snapshot.
            Playlist currentPlaylist = Radio234029_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null)
            	playlistId = currentPlaylist.id;
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	sendErrorBroadcast(null, null);
            	return;
            }
        	// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
        	// id with no array, so the intent must carry all four.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes the empty-string test. Example: filename null with the save
        	// flag true requests a save, which savePlaylist then rejects as ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename)
        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist expandedPlaylist = null;
            // This branch does not return. With no expanded playlist, the checks below report a
            // second time, either as cancelled through an earlier expander or as ERROR_EXPANDING.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	sendErrorBroadcast(null, currentPlaylist.id);
            }
        	else if (currentPlaylist != null) {
        		Resources res = getResources();
        		if (res != null) {
        			expander =
        					new Playlist.PlaylistBuilder(
        							currentPlaylist.id,
        							currentPlaylist.title);
        			if (expander != null) {
        				String[] permissibleFilesArray = res
        						.getStringArray(filesResId);
        				String[] namesArray = res.getStringArray(titlesResId);
        				String[] descriptionsArray = res
        						.getStringArray(descriptionsResId);
        				String[] trackTypesArray = res
        						.getStringArray(trackTypesResId);
        				// The builder starts from the id and title and copies the remaining
        				// metadata, so the expanded playlist keeps the current playlist's details.
        				expander.description = currentPlaylist.description;
        				expander.author = currentPlaylist.author;
        				expander.category = currentPlaylist.category;
        				expander.image = currentPlaylist.image;
        				expandedPlaylist = expander.addTracks(
        						permissibleFilesArray,
        						namesArray,
        						descriptionsArray,
        						trackTypesArray).build();
        			}
        		}
        	}
        	// A builder cancelled during addTracks or build discards any result and reports
        	// CANCELLED_EXPANDING.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, playlistId);
        		return;
        	}
        	if (expandedPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is notified before the static current playlist is replaced and
        		// before the broadcast is sent.
        		AudioService.onPlaylistExpanded(expandedPlaylist);
        		if (expandedPlaylist != null) {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			Radio234029_PlaylistManager.currentPlaylist = expandedPlaylist;
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
        					expandedPlaylist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		// Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
        		// and then to SAVED or ERROR_SAVING.
        		if (saveAfterExpanding) // Save the expanded playlist
        			savePlaylist(expandedPlaylist, filename);
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, playlistId);
        	}
        }
		else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current, which is the last loaded, expanded or set playlist, or
            // null, which savePlaylist reports as an error.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles queued intents one at a time, so a CANCEL left for
			// onHandleIntent would run only after the work it means to stop had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call still enqueues CANCEL for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
