/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers such as isLoading can query progress from any context
 * without a service instance. A load reads a file through a PlaylistLoader, rejects copies older
 * than the requested age and publishes the result as the static current playlist. An expand
 * rebuilds that current playlist with tracks from resource string arrays and can then save it.
 * Cancel intents are caught in onStartCommand, which flags the running loader or builder so the
 * worker sees the cancellation.
 */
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

public class Radio234037_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.brisarix.Radio234037.PlaylistManager.";
	
	private static final String SHARED_PREFERENCES_NAME = "com.brisarix.Radio234037.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.brisarix.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark these cancelled
	 * while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so every later load handled by this service
	 * instance ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so callers outside the service can read or replace it; expand reads it, while a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Radio234037_PlaylistManager() {
		super("Radio234037_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
	 * extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234037_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale or missing, or
	 * on an IOException. The cancelled and failed cases leave the status at LOADING, so the caller
	 * checks cancellation itself. The time is taken before loading, so the time spent reading the
	 * file doesn't count towards the playlist's age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				
				// Check how old the playlist is.
				long age = now - loader.timestamp;
				// With a one-day limit of 86,400,000 ms and a timestamp 25 hours old, age is
				// 90,000,000 and the playlist is STALE. A timestamp in the future gives a negative
				// age and is treated as stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio234037_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. Success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set before the loader field is replaced, so onDestroy leaves this loader
			// alone and a save that has started is allowed to finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast success.
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				
				localBroadcastManager.sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the status is already stored when a broadcast follows, and
	 * receivers calling isLoading or isSaving see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status so it can be read through getStatus().
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status first. Receivers
	 * use it to tell which kind of error occurred.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		// An expansion counts as loading here, and it counts as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the enum name that setStatus stored and gives UNKNOWN when nothing has been stored
	 * yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress, so a save that has
		// started is not cut short. The builder is cancelled whenever it is still running or
		// pending.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any checks, so isLoading reports true during the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Radio234037_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(Radio234037_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
												
					// Cancellation is checked even after a successful load, so a cancelled request
					// broadcasts an error instead of a result. A builder cancelled in an earlier
					// expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled: set status and broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// Playlist loaded.
							if (playlist != null) {
								// Broadcast success.
								
								Intent resultsIntent = new Intent();
								resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								resultsIntent.putExtra(Radio234037_PlaylistManager.EXTRA_FILENAME, fileName);
								resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								localBroadcastManager.sendBroadcast(resultsIntent);
							}
						} else {
							// Broadcast that playlist was not loaded (e.g. it wasn't found or
							// was too old).
							
							Intent resultsIntent = new Intent();
							resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							resultsIntent.putExtra(EXTRA_STATUS, status.name());
							resultsIntent.putExtra(EXTRA_FILENAME, fileName);
							
							localBroadcastManager.sendBroadcast(resultsIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken as a local copy so that a call to setCurrentPlaylist during the build
				// cannot change the playlist being expanded.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					Playlist playlist = null;
					
					String expandingPlaylistId = expandingPlaylist.id;
					// All four resource ids default to 0 when absent, and Resources.getStringArray
					// throws NotFoundException for id 0, so callers must supply every id.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save runs only when the flag is set and the name is not the empty string;
					// savePlaylist rejects the remaining bad names.
					boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If cancelled, don't bother starting to build a playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current playlist's id, title,
							// description, author, category and image, and takes its tracks from
							// the resource arrays.
							expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = expandingPlaylist.description;
								expander.author = expandingPlaylist.author;
								expander.category = expandingPlaylist.category;
								expander.image = expandingPlaylist.image;
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The cancel check comes before the result check, so a builder cancelled
					// during the build reports CANCELLED_EXPANDING even if it returned a playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast error.
						broadcastError(null, expandingPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// Playlist expanded.
						if (playlist != null) {
							// Broadcast success.
							
							Intent resultsIntent = new Intent();
							resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcastManager.sendBroadcast(resultsIntent);
						}
						
						// The save runs after the expanded broadcast. A failed save then changes
						// the status to ERROR_SAVING and sends its own error broadcast.
						if (saveAfter) 
							savePlaylist(playlist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error.
						broadcastError(null, expandingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses the static current playlist, so a save requested before any load
				// or expand ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Radio234037_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, not after the queued work,
		// so a load or expand already running can be stopped. stopSelf ends the service, which
		// leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag the cancellation, stop running work and stop the service.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
        }

        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
	}
}
