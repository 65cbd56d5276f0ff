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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio234041_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.brisarix.Radio234041.PlaylistManager";

	/**
	 * This is static so the playlist outlives each service instance, which stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile boolean cancelled = false;

	public Radio234041_PlaylistManager() {
		super("Radio234041_PlaylistManager");
	}

	/**
	 * Build an intent to invoke the {@code Radio234041_PlaylistManager} service and load a playlist from a file.
	 * 
	 * @param context
	 *            Use this context in the resulting intent.
	 * @param fileName
	 *            Load the playlist from this file.
	 * @return An intent that may be used to invoke the service with the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Build the basic Intent
		Intent intent = new Intent("com.brisarix.Radio234041.PlaylistManager.action.LOAD", null, context,
				Radio234041_PlaylistManager.class);

		// Add any needed extras
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
		// A max age of zero turns the expiry check off, so files loaded through this intent are
		// never reported STALE. The one-day default applies only when the extra is absent.
		intent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		// Return the intent
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * A cancelled or failed load returns without changing the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		// Always (re)create the loader
		loader = new Playlist.PlaylistLoader();

		// If it was created ok, then load the playlist
		if (loader != null) {
			try {
				// Load the playlist file
				final long start = System.currentTimeMillis();
				loader.load(this, fileName);

				// Stop if loading was cancelled or failed, or the file has expired
				if (loader.isCancelled() || loader.isFailed()) { return result; }
				// A negative age means the file's timestamp is later than the load start, and that
				// also counts as stale. With the one-day limit of 86,400,000 ms, a file stamped 25
				// hours earlier has an age of 90,000,000 and is STALE.
				final long age = start - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// Now, read the actual playlist in so we can return it
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Pass the loaded playlist on to the audio service
				AudioService.onPlaylistLoaded(result);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return the loaded playlist (or null)
		return result;
	}

	/**
	 * Get the prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		// The action and broadcast names use this prefix, but the extras use
		// "com.brisarix.PlaylistManager.extra." instead.
		return PACKAGE_NAME + ".";
	}

	/**
	 * Set the static playlist that this class will use from now on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to storage and broadcast the outcome.
	 * 
	 * @param playlist
	 *            The playlist to be saved.
	 * @param fileName
	 *            The name to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING. An
		// IOException during the save also reaches that point.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The status is stored with a synchronous commit so that the static isLoading, isSaving
		// and isExpanding checks made from other components see it at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brisarix.Radio234041.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.brisarix.Radio234041.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so the broadcast carries the reason for the failure.
		intent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/*************************************************************************************************************
	 * 
	 * Static helper methods.
	 * 
	 ************************************************************************************************************/

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may save when it
		// finishes.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brisarix.Radio234041.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must name a PlaylistStatus constant. valueOf throws for any other
			// name, so renaming a constant breaks values that are already stored.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/*************************************************************************************************************
	 * 
	 * Methods to override the main life cycle methods of IntentService.
	 * 
	 ************************************************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that stopping the service does not interrupt
		// a save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brisarix.Radio234041.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to
				// long.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// We succeeded, so nothing more to do.

					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader reported failure.
						broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.brisarix.Radio234041.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;

				// Fetch the base playlist
				Playlist current = currentPlaylist;
				if (current != null) {
					playlistId = current.id;

					// Fetch the arrays of dynamic extras
					final int filesResId = intent.getIntExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"com.brisarix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
					// A null file name passes this test. savePlaylist then rejects it, which gives
					// ERROR_SAVING.
					final boolean expandAndSave = !"".equals(fileName) && intent.getBooleanExtra(
							"com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);

					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(current.id, current.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.author = current.author;
								builder.category = current.category;
								builder.description = current.description;
								builder.image = current.image;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Deal with the results
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded playlist on to the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Keep the expanded playlist in the static field and announce it
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist if the caller asked for it
						if (expandAndSave) {
							// This runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.brisarix.Radio234041.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME"));

			} else if ("com.brisarix.Radio234041.PlaylistManager.action.CANCEL".equals(action)) {
				// Don't need to do anything here - the cancelled flag will have been set in onStartCommand.
				// Don't need to set CANCELLED status either - that will be done in the appropriate case inside the other action handlers.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time. A CANCEL waiting behind a running load or expand would only arrive after
		// that work had finished. The volatile flags carry the request over to the worker thread.
		if (intent != null
				&& "com.brisarix.Radio234041.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
