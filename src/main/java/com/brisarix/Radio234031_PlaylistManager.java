package com.brisarix;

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

/**
 * Handles load, expand and save requests one at a time on a single worker thread, in arrival
 * order. The status is mirrored to SharedPreferences so static callers can read it without a
 * service instance. currentPlaylist is static and shared by every instance.
 */
public class Radio234031_PlaylistManager extends IntentService {
    
	private static final String ACTION_SAVE = "com.brisarix.Radio234031.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.brisarix.Radio234031.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brisarix.Radio234031.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brisarix.Radio234031.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brisarix.Radio234031.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brisarix.Radio234031.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brisarix.Radio234031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brisarix.Radio234031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.brisarix.Radio234031.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brisarix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brisarix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brisarix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.brisarix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brisarix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.brisarix.Radio234031.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Indicate whether the UI has requested a cancel.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The current status of playlist processing (loading, expanding,
	 * saving, etc).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads and saves a {@link Playlist}.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Builds the expanded {@link Playlist}.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Used to send messages to the broadcast receivers.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the service and names its worker thread.
	 */
	public Radio234031_PlaylistManager() {
	    // The name is given to the worker thread.
	    super("Radio234031_PlaylistManager");
	}
    
	/**
	 * Builds an intent that asks this service to load the given playlist
	 * file, accepting a cached playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio234031_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// No age limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param file The local file to load from.
	 * @param maxAgeForCachedPlaylist The maximum age (in milliseconds) of a
	 *	playlist that we will accept as valid.
	 * @return The loaded playlist, or null if it could not be used.
	 */
	private Playlist loadPlaylist(String file, long maxAgeForCachedPlaylist) {
		Playlist playlist = null;

		// Load from disk.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Throws FileNotFoundException, IOException.
				long now = System.currentTimeMillis();
				playlistStore.load(this, file);

				if (playlistStore.isCancelled()) {
					// The load was cancelled; no playlist is returned.

				} else {
					if (playlistStore.isFailed()) {
						// The PlaylistLoader stopped; no playlist is returned.
					} else {
						long age = now - playlistStore.timestamp;
						// A limit of zero or less accepts any age. A timestamp in the future gives
						// a negative age, which counts as stale. For example, with a one-day limit
						// (86,400,000 ms), a playlist stored 25 hours ago has an age of 90,000,000
						// ms and is rejected as STALE.
						if (maxAgeForCachedPlaylist > 0
								&& (age < 0 || age > maxAgeForCachedPlaylist)) {
							// Too old.
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						} else {
							// Success.
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
				
			} catch (FileNotFoundException e) {
				// No previous version of the file.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Shared by the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.brisarix.Radio234031.PlaylistManager.";
	}

	/**
	 * Sets the playlist that SAVE and EXPAND requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as a save error without touching the store. A null
		// filename is then left out of the broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Use a new loader holding the playlist to save.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast a message back to any view that's interested.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			// The SAVED status is stored before receivers are told.
			broadcaster.sendBroadcast(broadcastIntent);
            
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	/**
	 * Sets the current status of playlist processing (loading, expanding,
	 * saving, etc). Note: the status is also stored in SharedPreferences so
	 * that it can be read through {@link #getStatus(ContextWrapper)}.
	 * 
	 * @param newStatus The new status to use.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so once setStatus returns, getStatus from any
				// context sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message to any registered BroadcastReceiver. An error
	 * occurred with one of the actions.
	 * 
	 * @param file			The path of the playlist file.
	 * @param playlistId	The playlist ID.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * Read from SharedPreferences, not from the status field, so this works without access to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * @return Whether a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		// Expanding counts as both loading and saving.
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Whether a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The current status of playlist processing (loading, expanding,
	 * saving, etc).
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant,
			// so renaming a PlaylistStatus constant breaks reads of a status saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the local broadcaster -- we will
		// use it to send messages to the UI.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled on destroy, only one that is loading.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests (passed as Intents) on a
	 * worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeForCachedPlaylist =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (file != null && !"".equals(file)) {
					// Load the playlist from disk.
					Playlist playlist = loadPlaylist(file,
							maxAgeForCachedPlaylist);
					
					// A cancel that arrives while the file is loading turns the outcome into
					// CANCELLED_LOADING, even when loadPlaylist returned a playlist.
					if (!cancelRequested
							&& (playlistStore == null
							|| !playlistStore.isCancelled())
							&& (playlistExpander == null
							|| !playlistExpander.isCancelled())) {
						
						if (playlist == null) {
							// Broadcast a message back to any view that's interested.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, file);
							broadcaster.sendBroadcast(broadcastIntent);
							
						} else {
							if (playlist != null) {
					            // Broadcast a message back to any view that's interested.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load. Stale,
								// missing or failed loads leave the previous playlist in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, file);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
					            broadcaster.sendBroadcast(broadcastIntent);
					        }
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast a message back to any view that's interested.
						broadcastError(file, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast a message back to any view that's interested.
					broadcastError(file, null);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				// The static playlist is read once, so a setCurrentPlaylist call during expansion
				// does not change what is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast a message back to any view that's interested.
					broadcastError(null, null);
					return;
				}
				playlistId = playlistToExpand.id;
				Resources resources = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String[] nextFiles = null;
				String[] nextTitles = null;
				String[] nextDescriptions = null;
				String[] nextTrackTypes = null;
				
				// All four resource IDs are required. A missing extra leaves 0, for which
				// getStringArray throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the save flag. savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}

				Playlist playlist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast a message back to any view that's interested.
					broadcastError(null, playlistToExpand.id);

					playlist = null;
				} else if (playlistToExpand != null) {
					resources = getResources();
					if (resources != null) {
						// Build the expanded playlist.
						playlistExpander = new Playlist.PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.title);
						if (playlistExpander != null) {
							nextFiles = resources.getStringArray(filesResId);
							nextTitles = resources.getStringArray(titlesResId);
							nextDescriptions =
									resources.getStringArray(
											descriptionsResId);
							nextTrackTypes =
									resources.getStringArray(trackTypesResId);
							
							// Copy the properties of the original playlist
							// to the PlaylistBuilder.
							playlistExpander.description =
									playlistToExpand.description;
							playlistExpander.author =
									playlistToExpand.author;
							playlistExpander.category =
									playlistToExpand.category;
							playlistExpander.image =
									playlistToExpand.image;
							
							playlist = playlistExpander.addTracks(nextFiles, nextTitles,
									nextDescriptions, nextTrackTypes).build();
						}
					}
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast a message back to any view that's interested.
					broadcastError(null, playlistId);

					return;
				}
				
				if (playlist != null) {

					// The playback service is notified before the broadcast and any save.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
			            // Broadcast a message back to any view that's interested.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the optional save below, so
						// the saved file holds the expanded tracks.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcaster.sendBroadcast(broadcastIntent);
			        }

					// Save to disk if requested.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast a message back to any view that's interested.
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The service was notified that the user has asked
				// that we cancel processing.
				cancelRequested = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stop ourselves.
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL is also queued for onHandleIntent, where it
		// does nothing. The flags above are set at once on the main thread, while queued work
		// waits its turn.
		return super.onStartCommand(intent, flags, startId);
	}
}
