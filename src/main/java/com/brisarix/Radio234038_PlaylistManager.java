/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is written to private
 * SharedPreferences, so the static queries such as isLoading can read it from any ContextWrapper
 * without a service instance. LOAD reads a file through Playlist.PlaylistLoader. EXPAND rebuilds
 * the static current playlist from four string-array resources with Playlist.PlaylistBuilder and
 * can chain a save, and SAVE writes the current playlist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets a volatile flag and cancels whichever loader or
 * expander is active.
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

/**
 * An {@link IntentService} subclass for handling Radio234038.PlaylistManager "action" commands in a
 * service on a separate handler thread. Service doesn't manage playback itself.
 */
public class Radio234038_PlaylistManager extends IntentService {
	
	/*
	 * Constants
	 */
	private static final String PREFS_NAME = "com.brisarix.Radio234038.PlaylistManager";

	/*
	 * Members
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last setStatus value. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so cancellation in onStartCommand and onDestroy
	 * reaches only the most recently assigned loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, before any intent is handled, because every broadcast path uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	
	public Radio234038_PlaylistManager() {
		super("Radio234038_PlaylistManager");
	}

	/**
	 * Appending "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL" gives the actions
	 * matched in onHandleIntent; appending "broadcast.*" gives the outgoing broadcast actions.
	 */
	public static String getActionPrefix() {
		return "com.brisarix.Radio234038.PlaylistManager.";
	}
	
	/**
	 * Static, so the playlist is shared by all instances and outlives a destroyed service within
	 * the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text is always written by
	 * setStatus with name(), so valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			// Restore a stored value, if it is present
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// Intent to load a named playlist
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.brisarix.Radio234038.PlaylistManager.action.LOAD", null,
				context, Radio234038_PlaylistManager.class);
		// The explicit component means this intent is delivered only to this service.
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
		
		// A max age of 0 always reloads from file
		intent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}

	/**
	 * Lets callers supply the source playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
		// A loader that is writing a file is not flagged while status is SAVING, so an interrupted
		// save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
    }
    
	/**
	 * Returns null on cancellation, loader failure, a stale file or an exception, and sets
	 * NOT_FOUND, ERROR_LOADING or STALE for the last three. The age is measured from just before
	 * the load started. For example, with maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms
	 * before now, the age exceeds the limit, giving STALE and null. A timestamp in the future also
	 * counts as stale, while maxAgeMillis 0 accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
        	try {
				long nowMillis = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// Returns without changing status, which stays LOADING for the broadcast that
				// onHandleIntent sends next.
				if (loader.isCancelled() || loader.isFailed())
					return playlist;

				long ageMillis = nowMillis
						- loader.timestamp;
				
				if (maxAgeMillis > 0l
						&& (ageMillis < 0l || ageMillis > maxAgeMillis)) {
					// Didn't reload, file older than needed
					setStatus(PlaylistStatus.STALE);
				}
				else { // Reloaded from file
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				
					// AudioService receives the playlist before currentPlaylist is replaced and
					// before PLAYLIST_LOADED is broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}

	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast. SAVING
	 * is set here as well because the EXPAND path calls this method directly.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the shared loader, so a CANCEL that arrives during the save targets the save
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
	
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(notifyIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is updated first, and commit() writes synchronously, so getStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			// Store status for later reference
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, which is why every caller sets the status before
	 * calling this method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	/**
	 * Intents arrive here one at a time on the worker thread, in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId = null;

		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent
					.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra(
					"com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			
			if (fileName != null && !"".equals(fileName))
				playlist = loadPlaylist(fileName, maxAgeMillis);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, playlistId);
				return;
			}
			
			// Suppress 'loaded' broadcast if we're cancelling
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Checked after loading, so even a successfully loaded playlist is dropped and
				// currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, playlistId);
			}
			else {
				if (playlist != null) {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before sending, so receivers that call getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
					notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(notifyIntent);
				}
				else {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", status.name());
					notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notifyIntent);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already made current by a LOAD or by setCurrentPlaylist;
			// otherwise it ends with ERROR_EXPANDING.
			Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			playlistId = sourcePlaylist.id;

			// All four resource ids default to 0, so the caller must supply valid string-array ids
			// for getStringArray to succeed.
			int filesResId = intent.getIntExtra(
					"com.brisarix.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.brisarix.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent
					.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");

			// Saving after expansion needs the flag set and a name that is not empty. A null name
			// still passes this test and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(fileName) && intent
					.getBooleanExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			}
			else {
				if (sourcePlaylist != null) {
					final Resources res = getResources();

					if (res != null) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
								
							// The volatile field is read once, so every step below uses the same
							// builder.
							Playlist.PlaylistBuilder activeExpander = expander;
							activeExpander.description = sourcePlaylist.description;
							activeExpander.author = sourcePlaylist.author;
							activeExpander.image = sourcePlaylist.image;
							activeExpander.category = sourcePlaylist.category;
							playlist = activeExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
			}
				
			// Checked after the build, so a cancel that arrives during the build discards its
			// result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist becomes current, so a later SAVE writes the expanded
					// tracks.
					currentPlaylist = playlist;
					notifyIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(notifyIntent);
				}
				
				// After this call the final status is SAVED or ERROR_SAVING, replacing EXPANDED.
				if (save) // Will set status appropriately
					savePlaylist(playlist, fileName);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} 
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent
					.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		}
	}

	// Called each time an intent is received, and startId
	// uniquely identifies an intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion that is already running instead of waiting behind it. The CANCEL intent is
		// still passed to super, and onHandleIntent ignores it. stopSelf() leads to onDestroy,
		// which repeats the cancellation checks.
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
