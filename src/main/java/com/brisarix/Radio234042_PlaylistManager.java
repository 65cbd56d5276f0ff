package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234042_PlaylistManager extends IntentService {
	
	private static final String BASE_NAME = "com.brisarix.Radio234042.PlaylistManager";
	private static final String PREFERENCES_NAME = BASE_NAME;
	
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	/*
	 * --- Static methods ---
	 */
	
	public static String getActionPrefix() {
		// The trailing dot matches the ACTION_ and BROADCAST_ names below. The EXTRA_ names use a
		// different prefix and do not start with this one.
		return BASE_NAME + '.';
	}
	
	/**
	 * Creates an {@link Intent} with the {@link #ACTION_LOAD} action for the given file name and
	 * without a limit on the maximum age of the file.
	 * 
	 * @param context The context responsible for creating the {@link Intent}.
	 * @param filename The name of the file to load.
	 * @return The {@link Intent} which can then be passed to {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The maximum age in milliseconds is set to 0 meaning to fetch the last file regardless of its age.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio234042_PlaylistManager.class);
		loadIntent.putExtra(Radio234042_PlaylistManager.EXTRA_FILENAME, filename);
		// Intents built without this extra fall back to the one-day default in onHandleIntent.
		loadIntent.putExtra(Radio234042_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
	
	/**
	 * Checks whether this {@link Playlist} manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the {@link Playlist} that is currently loaded or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Indicates whether the playlist is currently loading or expanding.
	 *
	 * @param context The {@link Context} in which we will retrieve preferences used to
	 * persist the status.
	 * @return <code>true</code> if the playlist is currently loading or expanding,
	 * <code>false</code> otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the playlist is currently saving or expanding.
	 *
	 * @param context The {@link Context} in which we will retrieve preferences used to
	 * persist the status.
	 * @return <code>true</code> if the playlist is currently being saved or expanded,
	 * <code>false</code> otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * --- Fields ---
	 */

	// Intents.
	public static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

	public static final String BROADCAST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
	
	// Intent extras.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.brisarix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.brisarix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brisarix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.brisarix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brisarix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/*
	 * Also accessed from onDestroy() and onStartCommand().
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio234042_PlaylistManager() {
		super("Radio234042_PlaylistManager");
	}

	/*
	 * Intent responder / reactor.
	 */
	
	/**
	 * Persists the status or updates it if it exists.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so isLoading and isSaving see the new status as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status lives in SharedPreferences so the static queries can read it without a service
	 * instance. It returns UNKNOWN when nothing has been written yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// so renaming or removing a PlaylistStatus constant breaks values already saved under
			// that name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is taken from the field, so callers must call setStatus before broadcasting
		// an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Loads the {@link Playlist} synchronously (best for intent service).
	 * 
	 * @return The loaded playlist, or <code>null</code> if it is stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeLoaded = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					
					long loadAgeMillis = timeLoaded - loader.timestamp;
					// The age check applies only when maxLoadAgeMillis is positive; 0 accepts a
					// file of any age. A timestamp later than now counts as stale. With the
					// one-day default of 86,400,000 ms, a file stamped 25 hours earlier is
					// 90,000,000 ms old and is reported as STALE with a null playlist.
					if (maxLoadAgeMillis > 0 && ((loadAgeMillis < 0) || (loadAgeMillis > maxLoadAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the {@link Playlist} that's currently loaded in memory whether you loaded it, expanded it or not.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// and an error broadcast, the same as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);
				
					broadcastManager.sendBroadcast(broadcast);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * LifeCycle methods.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load that is still running is cancelled on destroy, but not while saving, so a save in
		// progress is left to finish writing its file.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * --- Intent Actions ---
	 */
	
	/**
	 * Handles intents ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age in milliseconds which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Intent broadcastIntent;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancelled flag and the loader state can be set from the main thread in
					// onStartCommand while loadPlaylist is running.
					if (cancelled
						|| (
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
						)
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The STALE playlist status code will be substituted with a null playlist.
						if (playlist != null) {
							if (playlist != null) {
								
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								loadedPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
								
							}
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This carries whatever status loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							// Send back the filename as well.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This takes a snapshot of the shared playlist, so the expansion works from one
				// consistent instance even if setCurrentPlaylist replaces it meanwhile.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
	
					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it. All four extras must therefore name
					// string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it, so the
					// expand succeeds but an ERROR_SAVING broadcast follows.
					boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						if (oldPlaylist != null) {
	
							Resources mainResources = getResources();
							if (mainResources != null) {
	
								// We don't need a loader but an expander.
								expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
	
									String[] files = mainResources.getStringArray(filesResId);
									String[] titles = mainResources.getStringArray(titlesResId);
									String[] descriptions = mainResources.getStringArray(descriptionsResId);
									String[] trackTypes = mainResources.getStringArray(trackTypesResId);
	
									// Carry the old playlist's properties over to the expanded one.
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.category = oldPlaylist.category;
									expander.image = oldPlaylist.image;
	
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// The expander may have been cancelled while it was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpand) {
							// Save the expanded playlist.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before anything else so that isSaving reports true
				// immediately and onDestroy leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * A cancel is acted on here because onHandleIntent runs queued intents one at a time on a
	 * worker thread, so it would only see ACTION_CANCEL after the running load or expand had
	 * finished. This method runs as soon as the intent is delivered, so it can flag the loader and
	 * expander while they work. The intent is still passed to super, which queues it;
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
		
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service also triggers onDestroy, which cancels whatever is still
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
